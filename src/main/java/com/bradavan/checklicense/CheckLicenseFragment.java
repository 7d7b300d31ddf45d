/*
 * Shows a license-check layout and, once the fragment's view exists, passes the host activity's
 * asset manager to the native license check. The check runs again each time the view is recreated.
 */
package com.bradavan.checklicense;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.ARNativeWrapper;

/**
 * Fragment that checks the app license through the native library once its view is created.
 */
public class CheckLicenseFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, as fragment views must be.
        return inflater.inflate(R.layout.check_license_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment is attached to its activity during view creation, which getActivity()
        // relies on here.
        checkAppLicense(getActivity().getAssets());
    }


    private void checkAppLicense(AssetManager assets) {
        ARNativeWrapper.CheckLicense(assets);
    }
}
