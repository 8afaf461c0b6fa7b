/*
 * Loads a dex or jar from a file path and resolves every class named in the bridge map of the
 * shared LoadRemote.gcShellConfig, registering each in GcBridge under its key. It then checks the
 * shell version and market that the loaded code reports against BuildConfig. The isInitialized
 * flag is set only when all of this completes, so callers use it to tell a usable loader from a
 * failed one.
 */
package com.quaveza.gcenter.update;

import com.quaveza.gcenter.GcBridge;
import com.quaveza.gcenter.MatchShellException;
import com.quaveza.gcenter.shell.BuildConfig;

import dalvik.system.DexClassLoader;

import java.util.Map;

public class GcDexClassLoader extends DexClassLoader {
    private volatile boolean isInitialized;

    public GcDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

    public void loadAllClass() throws MatchShellException, ClassNotFoundException {
        if (LoadRemote.gcShellConfig == null) {
            return;
        }
        if (LoadRemote.gcShellConfig.getBridgeClassMap() == null) {
            return;
        }
        Map<Class, String> classMap = LoadRemote.gcShellConfig.getBridgeClassMap();
        if (classMap != null) {
            for (Map.Entry<Class, String> entry : classMap.entrySet()) {
                Class cls = this.loadClass(entry.getValue());
                GcBridge.ins().add(entry.getKey(), cls);
            }
        }
        if (LoadRemote.gcShellConfig.getConfigCallback() != null) {
            LoadRemote.gcShellConfig.getConfigCallback().initSdkSuccessful();
            String version = LoadRemote.gcShellConfig.getConfigCallback().getShellVersion();
            String market = LoadRemote.gcShellConfig.getConfigCallback().getSdkMarket();
            // A mismatch throws after initSdkSuccessful has already been called, so that callback
            // can run even when isInitialized stays false.
            if (!BuildConfig.SDK_VERSION.equals(version)) {
                throw new MatchShellException("版本匹配异常");
            }
            if (!BuildConfig.MARKET.equals(market)) {
                throw new MatchShellException("market匹配异常");
            }
        }
        isInitialized = true;
    }

    public boolean isInitialized() {
        return isInitialized;
    }


}
