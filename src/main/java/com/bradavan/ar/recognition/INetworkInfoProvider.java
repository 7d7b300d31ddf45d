package com.bradavan.ar.recognition;

import android.content.Context;

/**
 * Tells the engine whether a network connection is available for cloud requests.
 */
public interface INetworkInfoProvider {
    boolean isConnectionAvailable(Context context);
}
