/*
 * Robolectric tests of the shell's start. The application is created lazily, only when a test
 * first asks for it, after setUp has pointed the update URL at a local UpdateCgiStub server. Each
 * test resets LoadRemote's path and load counter, waits for background work through a latch on
 * ReportUtils' thread, and reads results from the SDK directory, the preferences and the gc_report
 * log.
 */
package com.telvovex.na.test;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.quaveza.gcenter.GcBridge;
import com.quaveza.gcenter.GcShellConfig;
import com.quaveza.gcenter.common.GcConfigCallback;
import com.quaveza.gcenter.core.ReportUtils;
import com.quaveza.gcenter.sdk.activity.SplashActivity;
import com.quaveza.gcenter.update.LoadRemote;
import com.quaveza.gcenter.utils.ReflectUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cgi.UpdateCgiStub;

/** The app is created on first use, after the update CGI points at the stub. start*: README's start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GApplicationTest {
    /**
     * A new server on a free port for each test, stopped in tearDown; until serve is called it
     * answers with an empty version.
     */
    private UpdateCgiStub cgi;

    @Before
    public void setUp() throws Exception {
        cgi = new UpdateCgiStub();
        // Must come before anything calls RuntimeEnvironment.getApplication, because that call
        // creates the app and runs onCreate.
        LoadRemote.DEX_UPDATE_CGI_BACKUP_01 = cgi.cgiUrl();
        resetLoadRemote();
    }

    @After
    public void tearDown() {
        cgi.stop();
    }

    @Test
    public void startExtractsBundledSdkThenLoadsDownloadedOne() throws Exception {
        byte[] jar = bundledJar();
        cgi.serve("3.0.12.000", jar);
        // Creates the app and waits for queued work; by then both the bundled jar and the download
        // are expected on disk.
        Application app = start();
        File sdkDir = new File(LoadRemote.SDK_DATA_PATH);
        assertEquals("app_gcsdk", sdkDir.getName());
        assertTrue(new File(sdkDir, LoadRemote.DEX_LOCAL_FILENAME).isFile());
        assertTrue(LoadRemote.initSuccess());
        assertTrue(GcBridge.ins().get(GcShellConfig.ConfigCallback.class) instanceof GcConfigCallback);
        assertEquals("3.0.11.000", prefs(app).getString("sp_local_version", null));
        assertEquals("3.0.11.000", prefs(app).getString("sp_runing_version", null));

        assertArrayEquals(jar, Files.readAllBytes(new File(sdkDir, LoadRemote.DEX_REMOTE_FILENAME).toPath()));
        assertEquals("3.0.12.000", prefs(app).getString("sp_remote_version", null));
        // The query is the assertion message, so a failure shows what was sent. YOUR_APP_ID
        // reaches it through GCParams, ShellParams and SdkPuller.query.
        assertTrue(cgi.lastQuery, cgi.lastQuery.contains("app_id=YOUR_APP_ID"));

        restart(app);
        assertTrue(LoadRemote.getClassLoader().toString().contains(LoadRemote.DEX_REMOTE_FILENAME));
        // lastReport is the newest gc_report line, here the load report of the restart.
        assertTrue(lastReport().startsWith("load_sdk_success remote=true"));
    }

    @Test
    public void startLaunchesSplashThatRequestsPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs onCreate, which is expected to find WRITE_EXTERNAL_STORAGE missing and to ask
        // for it without finishing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(splash.isFinishing());

        // Grants first, then delivers the result by hand, as the system would after the dialog.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(splash.isFinishing());
    }

    @Test
    public void missingBridgeClassDeletesRemoteJar() throws Exception {
        // A class name that cannot be loaded, so the bridge class is missing.
        assertBadSdkDeletesRemoteJar("com.quaveza.gcenter.common.NoSuchCallback");
    }

    @Test
    public void otherShellVersionDeletesRemoteJar() throws Exception {
        assertBadSdkDeletesRemoteJar(OtherShellCallback.class.getName());
    }

    @Test
    public void wrongMd5SavesNothing() throws Exception {
        cgi.serve("3.0.12.000", bundledJar());
        // Overrides the md5 from serve. The test expects pull to reject the download, leaving only
        // the bundled jar and no stored remote version.
        cgi.md5 = "00000000000000000000000000000000";
        Application app = start();
        assertArrayEquals(new String[]{LoadRemote.DEX_LOCAL_FILENAME}, new File(LoadRemote.SDK_DATA_PATH).list());
        assertNull(prefs(app).getString("sp_remote_version", null));
    }

    @Test
    public void olderRemoteJarIsUsedOnlyWhenUpdateIsSet() throws Exception {
        cgi.serve("3.0.9.000", bundledJar());
        Application app = start();
        // A default of -3 makes a missing key fail the assertion instead of reading as 0.
        assertEquals(0, prefs(app).getInt("sp_is_update", -3));

        // The next restart is expected to keep the local loader even though its pull stores 1.
        // Only the restart after that picks the remote jar and reports is_update=true.
        cgi.isUpdate = 1;
        restart(app);
        assertTrue(LoadRemote.getClassLoader().toString().contains(LoadRemote.DEX_LOCAL_FILENAME));
        assertEquals(1, prefs(app).getInt("sp_is_update", -3));

        restart(app);
        assertTrue(LoadRemote.getClassLoader().toString().contains(LoadRemote.DEX_REMOTE_FILENAME));
        assertTrue(lastReport().startsWith("load_sdk_success remote=true clone_local=false is_update=true"));
    }

    @Test
    public void normalStartFlagReportsBucket() {
        LoadRemote.setNormalStartFlag(RuntimeEnvironment.getApplication(), 7);
        assertTrue(lastReport().startsWith("start_type bucket=7 sdk_version=3.0.11.000"));
    }

    /**
     * A static nested class with the implicit no-argument constructor, so GcBridge can create it
     * by reflection; everything but the shell version comes from GcConfigCallback.
     */
    public static class OtherShellCallback extends GcConfigCallback {
        @Override
        public String getShellVersion() {
            return "3.0.10.000";
        }
    }

    /**
     * Starts normally, then leaves an empty remote jar with a newer stored version and no local
     * jar, and runs init alone with the given callback class. The bad SDK must remove the remote
     * file, bring back the local jar and fail init.
     */
    private void assertBadSdkDeletesRemoteJar(String callbackClass) throws Exception {
        Application app = start();
        File remote = new File(LoadRemote.SDK_DATA_PATH, LoadRemote.DEX_REMOTE_FILENAME);
        // No jar was served in this test, so the answer's version is empty, pull downloads
        // nothing, and createNewFile finds no file in the way.
        assertTrue(remote.createNewFile());
        File local = new File(LoadRemote.SDK_DATA_PATH, LoadRemote.DEX_LOCAL_FILENAME);
        assertTrue(local.delete());// the remote jar is chosen before the local one is extracted
        prefs(app).edit().putString("sp_remote_version", "3.0.12.000").commit();
        resetLoadRemote();
        LoadRemote.init(app, new GcShellConfig(Collections.<Class, String>singletonMap(
                GcShellConfig.ConfigCallback.class, callbackClass)));
        assertFalse(remote.exists());
        assertTrue(local.isFile());
        assertFalse(LoadRemote.initSuccess());
    }

    /**
     * With LazyApplication on, this first call creates the app and runs its onCreate; later calls
     * return the same app.
     */
    private static Application start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        awaitBackground();
        return app;
    }

    /** onCreate() again, as a new process would. */
    private static void restart(Application app) throws Exception {
        // Resets first, so the second onCreate starts from the same state setUp gives.
        resetLoadRemote();
        app.onCreate();
        awaitBackground();
    }

    private static void resetLoadRemote() throws ReflectiveOperationException {
        LoadRemote.SDK_DATA_PATH = null;
        // The counter is private, so it is reached by name through ReflectUtils, which reads a
        // static field with no object.
        ReflectUtils.reflect(LoadRemote.class.getName()).field("load").<AtomicInteger>get().set(0);
    }

    private static void awaitBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The single-thread executor runs this after every task queued before it, so the latch
        // opens only once those are done; tasks queued later are not waited for.
        ReportUtils.post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private static byte[] bundledJar() throws Exception {
        // The path is relative to the working directory, so the build must have put the jar there
        // first.
        return Files.readAllBytes(Paths.get("target/assets/gcenter_native_hotfix.jar"));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(LoadRemote.SHAREDPREFERENCES_CONFIG, Context.MODE_PRIVATE);
    }

    private static String lastReport() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("gc_report");
        // Throws if nothing has been logged under gc_report yet.
        return logs.get(logs.size() - 1).msg;
    }
}
