/*
 * Custom view that runs the native license check on the app's assets once it has been inflated
 * from layout XML. Each constructor stores the given context, which onFinishInflate later uses to
 * obtain the asset manager.
 */
package com.bradavan.checklicense;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bradavan.ar.recognition.ARNativeWrapper;

/**
 * View that checks the app license through the native library once it has been inflated.
 */
public class CheckLicenseView extends View {
    /**
     * Kept so that onFinishInflate can reach the assets; it is null only if a null context was
     * passed in.
     */
    Context _context;

    public CheckLicenseView(Context context) {
        super(context);

        _context = context;

    }

    public CheckLicenseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public CheckLicenseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CheckLicenseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _context = context;
    }


    /**
     * The framework calls this only for views inflated from XML, so a view created in code with
     * new never runs the check.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if(_context != null)
            checkAppLicense(_context.getAssets());
    }

    private void checkAppLicense(AssetManager assets) {
        ARNativeWrapper.CheckLicense(assets);
    }
}
