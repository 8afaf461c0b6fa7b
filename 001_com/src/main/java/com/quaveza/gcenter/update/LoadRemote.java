/*
 * Chooses one of two copies of the SDK code kept in a private gcsdk directory: a downloaded remote
 * jar, or a local jar copied out of the app assets. It builds a GcDexClassLoader over the chosen
 * copy and reports whether loading worked. init runs once per process and drives _bootstrap, which
 * picks the file from versions recorded in shared preferences, an MD5 check and an update check,
 * and falls back to the local copy if the remote one fails. The loader is kept in cload_core.
 * gcShellConfig and mContext are set by init and read by the other methods, so init must run
 * first.
 */
package com.quaveza.gcenter.update;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quaveza.gcenter.GcShellConfig;
import com.quaveza.gcenter.MatchShellException;
import com.quaveza.gcenter.core.ICliUtils;
import com.quaveza.gcenter.core.ReportUtils;
import com.quaveza.gcenter.shell.BuildConfig;
import com.quaveza.gcenter.utils.ReflectUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadRemote {

    public static String DEX_UPDATE_CGI_BACKUP_01 = "https://gapp.sdkhost.example/x/v1/sdk/cgi";

    // 保存到本地存储的文件名
    public static final String DEX_REMOTE_FILENAME = "hot_remote.jar";
    public static final String DEX_LOCAL_FILENAME = "hot_local.jar";
    public static String SHAREDPREFERENCES_CONFIG = "gc_sdk_shell_config";
    public static String SP_LOCAL_VERSION = "sp_local_version";
    public static String SP_REMOTE_VERSION = "sp_remote_version";


    public static String SP_RUNING_VERSION = "sp_runing_version";

    public static String SP_IS_UPDATE = "sp_is_update";
    public static String SDK_DATA_PATH = null;

    private static Context mContext;
    private static String FILES_DIR = null;
    /**
     * Counts init calls so that only the first one proceeds; a failed bootstrap decrements it
     * back, which lets a later init try again.
     */
    private static AtomicInteger load = new AtomicInteger(0);
    /**
     * Written by _setup_reflect and read by initSuccess and getClassLoader; volatile makes the
     * newest loader visible across threads.
     */
    private static volatile GcDexClassLoader cload_core;

    public static GcShellConfig gcShellConfig;

    /**
     * Milliseconds measured in checkIsUpdate and sent with the load report; reset at the start of
     * every _bootstrap.
     */
    private static long checkOnlineTime = 0;
    private static long startTime = 0;
    /**
     * Counts failed preloads in a row: values 0, 1 and 2 allow another try, so at most three
     * attempts fail before rescheduling stops.
     */
    private static int preloadDexTimes = 0;// preload 次数

    /**
     * 用指定的dex文件创建类加载器并加载桥接类
     *
     * @throws ClassNotFoundException 类找不到异常
     * @throws MatchShellException    版本不匹配异常
     */
    private static void _setup_reflect(String dexPath) throws ClassNotFoundException, MatchShellException {
        // Cleared first so a throwing constructor leaves no older loader behind; if loadAllClass
        // throws instead, the new loader stays assigned but uninitialized, so initSuccess is false
        // either way.
        cload_core = null;
        // Callers pass a bare file name such as hot_remote.jar, which is resolved inside
        // SDK_DATA_PATH, so prepareDir must have run.
        dexPath = SDK_DATA_PATH + "/" + dexPath;
        cload_core = new GcDexClassLoader(dexPath, FILES_DIR, null, LoadRemote.class.getClassLoader());
        cload_core.loadAllClass();
        initSdkVersion();

    }

    /**
     * Stores the running version that the loaded code reports under SP_RUNING_VERSION; empty
     * values are skipped, and errors are only printed so they never change the load result.
     */
    private static void initSdkVersion() {
        try {
            if (gcShellConfig == null) {
                return;
            }
            if (gcShellConfig.getConfigCallback() == null) {
                return;
            }
            String runingSDkVerison = gcShellConfig.getConfigCallback().getRuningSDkVersion();

            if (!TextUtils.isEmpty(runingSDkVerison)) {
                Log.d("gc_shell", "runingSDkVersion:" + runingSDkVerison);
                mContext.getSharedPreferences(SHAREDPREFERENCES_CONFIG, Context.MODE_PRIVATE).
                        edit().putString(SP_RUNING_VERSION, runingSDkVerison).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * File name picked by _bootstrap, reused by the fallback and by the reports.
     */
    private static String DexChoosen;

    //预先加载remote的dexClassLoader
    public static void preloadDexClassLoader() {
        // The loader built below is discarded; only constructing it over the remote jar matters.
        if (isAndroid5()) {
            return;
        }
        if (preloadDexTimes > 2) {
            return;
        }
        try {
            if (SDK_DATA_PATH == null || FILES_DIR == null) {
                prepareDir(mContext);
            }
            new GcDexClassLoader(SDK_DATA_PATH + "/" + DEX_REMOTE_FILENAME, FILES_DIR, null, LoadRemote.class.getClassLoader());

            preloadDexTimes = 0;

        } catch (Throwable e) {
            // A failure retries after 5000 ms, and any success resets the counter.
            preloadDexTimes++;
            ReportUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadDexClassLoader();
                }
            }, 5000);

        }

    }

    private static boolean isAndroid5() {

        try {
            // True on API 22 and below; these versions skip preloading and never treat
            // SP_IS_UPDATE as an update.
            return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Fills SDK_DATA_PATH and FILES_DIR once, using the code cache directory for FILES_DIR on API
     * 21 and up; returns false only when a NullPointerException is thrown.
     */
    private static boolean prepareDir(Context context) {
        try {
            if (SDK_DATA_PATH == null) {
                SDK_DATA_PATH = context.getDir("gcsdk", Context.MODE_PRIVATE).getAbsolutePath();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    FILES_DIR = context.getCodeCacheDir().getAbsolutePath();
                } else {
                    FILES_DIR = context.getFilesDir().getAbsolutePath();
                }
            }
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks SdkPuller to check for an update, then reads SP_IS_UPDATE (default -3); only the value
     * 1, above API 22, counts as an update. checkOnlineTime is measured from after checkUpdate
     * returns.
     */
    private static boolean checkIsUpdate() {

        SdkPuller.getInstance().checkUpdate(mContext);
        long start = System.currentTimeMillis();

        int isUpdate = mContext.getSharedPreferences(SHAREDPREFERENCES_CONFIG, Context.MODE_PRIVATE).getInt(SP_IS_UPDATE, -3);

        boolean result = false;

        if (!isAndroid5()

                && isUpdate == 1) {

            result = true;
        }
        checkOnlineTime = System.currentTimeMillis() - start;
        return result;
    }


    // 挑选dex，边升级，边报送数据
    private static void _bootstrap(Context context) {
        // The remote jar is used when it exists and either its recorded version is at least the
        // inner one or checkIsUpdate reports an update. Otherwise the local jar is used and first
        // copied again from the assets if it is missing, outdated or has a differing MD5. A
        // prepareDir failure returns without reporting and without decrementing load.
        if (!prepareDir(context)) {
            return;
        }
        //先加载远程
        File remote_file = new File(SDK_DATA_PATH + "/" + DEX_REMOTE_FILENAME);

        int[] results = getSdkVersion(context);

        boolean isUpdate = false;
        boolean useRemote = false;
        checkOnlineTime = 0;
        boolean clone_local = false;
        /*远程下载sdk*/
        if (remote_file.isFile()) {

            if (results[1] != 1) {//远程sdk版本过低
                isUpdate = checkIsUpdate();
                useRemote = isUpdate;
            } else {
                useRemote = true;
            }
            if (useRemote) {
                Log.i("_bootstrap", "Found remote jar, proceed with this");
                DexChoosen = DEX_REMOTE_FILENAME;
            }

        }
        if (!useRemote) {
            /*本地assets下sdk*/
            File local_file = new File(SDK_DATA_PATH + "/" + DEX_LOCAL_FILENAME);
            // Starts true so a missing local file is not counted as an MD5 mismatch; the missing
            // file alone triggers the copy below.
            boolean md5Equal = true;
            try {
                if (local_file.isFile()) {

                    String local_md5 = ICliUtils.streamMD5(new FileInputStream(local_file), 0, -1);

                    String inner_md5 = getInnerSdkMd5();

                    // An empty local hash counts as a mismatch, while an empty inner hash, which
                    // getInnerSdkMd5 returns when reflection fails, skips the comparison.
                    md5Equal = !TextUtils.isEmpty(local_md5);
                    if (!TextUtils.isEmpty(inner_md5)) {

                        if (!local_md5.equals(inner_md5)) {
                            md5Equal = false;
                        }
                    }
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (!local_file.isFile() || results[0] != 1 || !md5Equal) {
                Log.i("_bootstrap", "解压local.jar");
                try {
                    if (local_file.exists()) {
                        //删除上次dex文件,不做兼容

                        local_file.delete();

                    }
                } catch (Throwable e) {

                }
                // Copy errors are only logged; DexChoosen is still set to the local file, so a
                // broken copy shows up later as a load failure.
                try (InputStream stream = context.getAssets().open("gcenter_native_hotfix.jar")) {
                    try (FileOutputStream fout = new FileOutputStream(local_file)) {
                        ICliUtils.CopyIToO(stream, fout);
                    }
                    saveLocalSdkVersion(context);

                } catch (IOException ex) {
                    Log.e("_bootstrap", "Internal library decompression error!");
                    ex.printStackTrace();

                } catch (Throwable e) {
                }

                DexChoosen = DEX_LOCAL_FILENAME;
                // Tells the reports that the asset was copied during this run.
                clone_local = true;

            } else {
                DexChoosen = DEX_LOCAL_FILENAME;

            }
        }

        try {
            _setup_reflect(DexChoosen);
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            Log.e("gc_shell", "ClassNotFoundException --->Bad dex file \"" + DexChoosen + "\" ! Delete this library and try built-in instead.");

            // delete runs first, so the remote file is removed whichever file failed. The method
            // recurses only when the remote jar failed and was deleted; the rerun then finds no
            // remote file and takes the local path.
            if (remote_file.delete() && DexChoosen.equals(DEX_REMOTE_FILENAME)) {
                _bootstrap(context);// 本地jar还未检查或解压
                return;
            }

            // Reached when the local jar failed or the remote jar could not be deleted; the local
            // file is tried once more and its errors are ignored.
            DexChoosen = DEX_LOCAL_FILENAME;

            try {
                _setup_reflect(DexChoosen);
            } catch (Exception ex) {
            }
        } catch (MatchShellException mse) {
            mse.printStackTrace();
            Log.e("gc_shell", "MatchShellException  --->" + mse.getMessage() + "Bad dex file \"" + DexChoosen + "\" ! Delete this library and try built-in instead.");

            if (remote_file.delete() && DexChoosen.equals(DEX_REMOTE_FILENAME)) {
                _bootstrap(context);// 本地jar还未检查或解压
                return;
            }

            DexChoosen = DEX_LOCAL_FILENAME;
            try {
                _setup_reflect(DexChoosen);
            } catch (Exception ex) {

            }

        } catch (Throwable e) {
            // Any other failure is only printed; the outcome is judged by initSuccess below.
            e.printStackTrace();
        }


        Log.i("_bootstrap", "Using load dex filename " + DexChoosen);


        if (initSuccess()) {
            ReportUtils.reportLoadsdkSuccess(context,
                    gcShellConfig.getConfigCallback(),
                    DexChoosen.equals(DEX_REMOTE_FILENAME),
                    clone_local, isUpdate,
                    startTime, checkOnlineTime);

        } else {
            ReportUtils.reportLoadsdkFail(context, gcShellConfig.getConfigCallback(),
                    DexChoosen.equals(DEX_REMOTE_FILENAME),
                    clone_local,
                    isUpdate,
                    "unknow",
                    checkOnlineTime);

            // Undoes the increment made in init, so a later init call may bootstrap again.
            load.decrementAndGet();
        }

    }

    /**
     * Stores the params in the shared config and starts the download only in the process whose
     * name equals the package name; gcShellConfig and mContext must already be set by init.
     */
    public static void fetchRemoteJar(GcShellConfig.ShellParams params) {
        if (gcShellConfig == null) {
            return;
        }
        gcShellConfig.setParams(params);

        if (isMainProcess(mContext)) {
            SdkPuller.getInstance().start(mContext);
        }
    }

    public static boolean init(Context context, GcShellConfig shellConfig) {

        // getAndIncrement lets only the first caller through; every later call returns false
        // without loading anything.
        if (load.getAndIncrement() > 0) {
            Log.e("_bootstrap", "Already loaded, give up ...");
            return false;
        }
        gcShellConfig = shellConfig;
        if (context.getApplicationContext() != null) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        ReportUtils.reportLoadStart(context, gcShellConfig.getConfigCallback());
        startTime = System.currentTimeMillis();
        _bootstrap(context);

        // Reflects the final state after any fallback, not just the first attempt.
        return initSuccess();
    }


    private static int[] getSdkVersion(Context context) {


        try {
            int[] results = new int[2];


            SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_CONFIG, Context.MODE_PRIVATE);
            String localSdkVersion = sp.getString(SP_LOCAL_VERSION, "0");
            String remoteSdkVersion = sp.getString(SP_REMOTE_VERSION, "0");

            String innerSdkVersion = BuildConfig.SDK_VERSION;

            boolean localIsCorrect = false;
            boolean remoteIsCorrect = false;
            if (compareVersion(localSdkVersion, innerSdkVersion) >= 0) {
                localIsCorrect = true;
            }
            if (compareVersion(remoteSdkVersion, innerSdkVersion) >= 0) {
                remoteIsCorrect = true;
            }

            Log.d("gc_shell", "localSdkVersion=" + localSdkVersion + "remoteSdkVersion=" + remoteSdkVersion + "innerSdkVersion=" + innerSdkVersion);

            results[0] = localIsCorrect ? 1 : 0;
            results[1] = remoteIsCorrect ? 1 : 0;

            return results;
        } catch (Throwable e) {
            // Any error, such as a non-numeric version string, marks both copies as outdated.
            return new int[]{0, 0};
        }

    }

    // 按数字逐段比较版本号, 如 3.0.9.000 < 3.0.11.000
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Records BuildConfig.SDK_VERSION as the local version after a copy from the assets, so the
     * next getSdkVersion gives results[0] = 1; the write runs through ReportUtils.post and errors
     * are ignored.
     */
    private static void saveLocalSdkVersion(Context context) {
        ReportUtils.post(new Runnable() {
            @Override
            public void run() {
                try {

                    String version = BuildConfig.SDK_VERSION;
                    if (!TextUtils.isEmpty(version)) {
                        context.getSharedPreferences(SHAREDPREFERENCES_CONFIG, Context.MODE_PRIVATE).
                                edit().putString(SP_LOCAL_VERSION, version).commit();

                    }

                } catch (Throwable e) {

                }
            }
        });

    }

    public static boolean initSuccess() {
        return null != cload_core && cload_core.isInitialized();
    }

    public static DexClassLoader getClassLoader() {
        return cload_core;
    }

    /**
     * A null context or any error counts as the main process.
     */
    private static boolean isMainProcess(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return true;
        }
        try {
            String packageName = context.getApplicationContext().getPackageName();
            String processName = getCurrentProcessName(context);
            return packageName.equals(processName);
        } catch (Throwable e) {
            return true;
        }


    }

    /**
     * Returns an empty string when no running process has this pid, which makes isMainProcess
     * return false.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }

    /**
     * Prefers the given context and falls back to the one saved by init, reporting nothing when
     * both are null; gcShellConfig must already be set.
     */
    public static void setNormalStartFlag(Context context, int bucket) {
        if (context != null) {
            ReportUtils.reportStartType(context, gcShellConfig.getConfigCallback(), bucket);
        } else if (mContext != null) {
            ReportUtils.reportStartType(mContext, gcShellConfig.getConfigCallback(), bucket);
        }

    }

    /**
     * Reads the static md5 field by reflection and returns an empty string when the lookup throws.
     */
    private static String getInnerSdkMd5() {

        String inner_md5 = "";

        try {
            inner_md5 = String.valueOf((Object) ReflectUtils.reflect("com.telvovex.na.test.InnerSDKMd5").field("md5").get());
        } catch (Exception e) {

        }
        return inner_md5;

    }

}
