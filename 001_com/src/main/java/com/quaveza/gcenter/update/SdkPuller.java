/*
 * Asks the update CGI which SDK jar to use and, when download is set, fetches it, checks its MD5
 * and moves it into place as the remote jar. Both entry points queue pull on ReportUtils' single
 * thread, so pulls never overlap and run in the order asked. checkUpdate only stores the answer's
 * is_update flag. start also downloads when the answer's version differs from the stored one or
 * the remote file is gone.
 */
package com.quaveza.gcenter.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quaveza.gcenter.GcShellConfig;
import com.quaveza.gcenter.core.ICliUtils;
import com.quaveza.gcenter.core.ReportUtils;
import com.quaveza.gcenter.shell.BuildConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Asks the update CGI for a newer SDK jar and downloads it to hot_remote.jar.
 */
public class SdkPuller {
    private static final String TAG = "gc_update";
    private static final SdkPuller INSTANCE = new SdkPuller();

    public static SdkPuller getInstance() {
        return INSTANCE;
    }

    public void start(final Context context) {
        ReportUtils.post(new Runnable() {
            @Override
            public void run() {
                pull(context, true);
            }
        });
    }

    public void checkUpdate(final Context context) {
        ReportUtils.post(new Runnable() {
            @Override
            public void run() {
                pull(context, false);
            }
        });
    }

    private void pull(Context context, boolean download) {
        SharedPreferences sp = context.getSharedPreferences(LoadRemote.SHAREDPREFERENCES_CONFIG, Context.MODE_PRIVATE);
        File temp = null;
        try {
            JSONObject answer = new JSONObject(new String(read(query()), "UTF-8"));
            // Stored before any download decision, so checkUpdate refreshes it too; a missing
            // is_update key stores 0.
            sp.edit().putInt(LoadRemote.SP_IS_UPDATE, answer.optInt("is_update")).commit();
            String version = answer.optString("version");
            File remote = new File(LoadRemote.SDK_DATA_PATH, LoadRemote.DEX_REMOTE_FILENAME);
            if (!download || TextUtils.isEmpty(version)
                    || (version.equals(sp.getString(LoadRemote.SP_REMOTE_VERSION, null)) && remote.isFile())) {
                return;
            }
            byte[] jar = read(answer.getString("url"));
            // The temp file is made in the target directory, so the move is a rename within one
            // directory and a partial file never carries the remote name.
            temp = File.createTempFile("hot_remote", ".tmp", new File(LoadRemote.SDK_DATA_PATH));
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(jar);
            }
            // streamMD5 closes this stream and returns lowercase hex, so the answer's md5 must
            // match exactly, case included.
            if (!ICliUtils.streamMD5(new FileInputStream(temp), 0, -1).equals(answer.optString("md5"))) {
                throw new IOException("md5 mismatch for sdk " + version);
            }
            if (!temp.renameTo(remote)) {
                throw new IOException("cannot move " + temp + " to " + remote);
            }
            // Written only after the rename, so a jar that failed the check never gets its version
            // recorded.
            sp.edit().putString(LoadRemote.SP_REMOTE_VERSION, version).commit();
            Log.i(TAG, "remote sdk " + version + " saved to " + remote);
            LoadRemote.preloadDexClassLoader();
        } catch (Exception e) {
            // Network, JSON, MD5 and rename failures all end here and are only logged, so no
            // Exception reaches the executor.
            Log.e(TAG, "sdk update failed: " + e);
        } finally {
            // After a good rename the temp name is gone and delete does nothing; otherwise it
            // removes the rejected or partial file.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * The result is the CGI URL with sdk_version and market from the shell's BuildConfig, then
     * app_id, native_id and version_id when params are set. appendQueryParameter encodes each
     * value.
     */
    private static String query() {
        Uri.Builder uri = Uri.parse(LoadRemote.DEX_UPDATE_CGI_BACKUP_01).buildUpon()
                .appendQueryParameter("sdk_version", BuildConfig.SDK_VERSION)
                .appendQueryParameter("market", BuildConfig.MARKET);
        GcShellConfig.ShellParams params = LoadRemote.gcShellConfig.getParams();
        if (params != null) {// checkUpdate can run before fetchRemoteJar hands the params
            uri.appendQueryParameter("app_id", params.appId)
                    .appendQueryParameter("native_id", params.nativeId)
                    .appendQueryParameter("version_id", params.versionId);
        }
        return uri.build().toString();
    }

    private static byte[] read(String url) throws IOException {
        // Reads the whole body into memory; the stream is closed even when copying fails.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ICliUtils.CopyIToO(in, out);
            return out.toByteArray();
        }
    }
}
