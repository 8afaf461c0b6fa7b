/*
 * Launch screen that collects the necessary permissions not yet granted and asks for them once. It
 * finishes when the answer comes back, or at once when nothing is missing.
 */
package com.quaveza.gcenter.sdk.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Launcher activity: requests the application's missing necessary permissions, then finishes.
 */
public class SplashActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameApplication application = (GameApplication) getApplication();
        ArrayList<String> missing = new ArrayList<>();
        // When the app does not want permissions asked here, missing stays empty and the activity
        // finishes without asking.
        if (application.needRequestPermissionInSplash()) {
            for (String permission : application.getNecessaryPermissionList()) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            finish();
            return;
        }
        Log.i("gc_splash", "requestPermissions " + missing);
        requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
