/*
 * Configures the parent game application: after the parent's own startup it logs a marker, builds
 * its settings (identifiers and a debug flag) through a builder, and asks for write access to
 * external storage during the splash screen.
 */
package com.telvovex.na.test;

import android.Manifest;
import android.util.Log;

import com.quaveza.gcenter.sdk.GCParams;
import com.quaveza.gcenter.sdk.activity.GameApplication;

import java.util.ArrayList;

public class GApplication extends GameApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("TT","TT-Start");
    }

    @Override
    public GCParams getGCParams() {
        return new GCParams.Builder()
                .setAppId("YOUR_APP_ID")
                .setAccountId("YOUR_ACCOUNT_ID")
                .setClientId("YOUR_CLIENT_ID")
                .setNativeId("214")
                .setVersionId("389")
                .setAppNameEn("game_thdfw")
                .setUMAppKey("YOUR_UMENG_APP_KEY")
                .setBugLyAppId("YOUR_BUGLY_APP_ID")
                .setDebug(true)
                .build();
    }

    @Override
    public ArrayList<String> getNecessaryPermissionList() {
        // Builds a new one-item list on each call rather than keeping a shared stored list.
        ArrayList<String> necessaryPermissionList = new ArrayList<>();
        necessaryPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return necessaryPermissionList;
    }

    @Override
    public boolean needRequestPermissionInSplash() {
        return true;
    }
}
