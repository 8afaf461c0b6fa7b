/*
 * Answers the shell's ConfigCallback from this package's own BuildConfig, not the shell's;
 * initSdkSuccessful only logs. GcBridge builds it by reflection, so it needs its implicit
 * no-argument constructor.
 */
package com.quaveza.gcenter.common;

import android.util.Log;

import com.quaveza.gcenter.GcShellConfig;

/**
 * The SDK's side of the handshake with the shell that loads it.
 */
public class GcConfigCallback implements GcShellConfig.ConfigCallback {

    @Override
    public void initSdkSuccessful() {
        Log.i("gc_sdk", "SDK " + BuildConfig.VERSION_NAME + " is up");
    }

    @Override
    public String getShellVersion() {
        return BuildConfig.SHELL_VERSION;
    }

    @Override
    public String getSdkMarket() {
        return BuildConfig.MARKET;
    }

    @Override
    public String getRuningSDkVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
