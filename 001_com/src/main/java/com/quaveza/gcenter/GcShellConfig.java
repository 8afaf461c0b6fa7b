/*
 * Carries from the shell to the loader two things: the map from interface to class name for the
 * bridge classes, and, once setParams is called, the app's ids. The callback is not stored here.
 * Each getConfigCallback call asks GcBridge, so it gives null until a class is registered for
 * ConfigCallback, then the one instance GcBridge keeps.
 */
package com.quaveza.gcenter;

import java.util.Map;

/**
 * What the shell hands the SDK loader: the bridge classes to load and the app's parameters.
 */
public class GcShellConfig {
    private final Map<Class, String> bridgeClassMap;
    /**
     * Null until setParams is called; SdkPuller.query checks for that.
     */
    private ShellParams params;

    public GcShellConfig(Map<Class, String> bridgeClassMap) {
        this.bridgeClassMap = bridgeClassMap;
    }

    public Map<Class, String> getBridgeClassMap() {
        return bridgeClassMap;
    }

    /**
     * @return the SDK's callback, null until the SDK jar is loaded
     */
    public ConfigCallback getConfigCallback() {
        return GcBridge.ins().get(ConfigCallback.class);
    }

    public ShellParams getParams() {
        return params;
    }

    public void setParams(ShellParams params) {
        this.params = params;
    }

    /**
     * Implemented by the SDK jar.
     */
    public interface ConfigCallback {
        void initSdkSuccessful();

        String getShellVersion();

        String getSdkMarket();

        String getRuningSDkVersion();
    }

    public static class ShellParams {
        public final String appId;
        public final String nativeId;
        public final String versionId;

        public ShellParams(String appId, String nativeId, String versionId) {
            this.appId = appId;
            this.nativeId = nativeId;
            this.versionId = versionId;
        }
    }
}
