/*
 * Holds the game's ids, filled through Builder. Only appId, nativeId and versionId can be read
 * back, and GameApplication copies exactly those three into the shell's params. Unset fields stay
 * null, and debug stays false.
 */
package com.quaveza.gcenter.sdk;

/**
 * The game's parameters. Account, client, UMeng and Bugly keys and debug belong to the maker's
 * services, which are not part of this project: they are kept but not read.
 */
public class GCParams {
    private String appId;
    private String accountId;
    private String clientId;
    private String nativeId;
    private String versionId;
    private String appNameEn;
    private String umAppKey;
    private String buglyAppId;
    private boolean debug;

    public String getAppId() {
        return appId;
    }

    public String getNativeId() {
        return nativeId;
    }

    public String getVersionId() {
        return versionId;
    }

    public static class Builder {
        /**
         * Builder fills this one object in place and build returns that same object. Every build
         * from one Builder therefore gives the same instance, and a setter called after build
         * changes what was already built.
         */
        private final GCParams params = new GCParams();

        /**
         * Setters return the Builder so calls chain, as in new
         * Builder().setAppId(a).setVersionId(v).build().
         */
        public Builder setAppId(String appId) {
            params.appId = appId;
            return this;
        }

        public Builder setAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public Builder setClientId(String clientId) {
            params.clientId = clientId;
            return this;
        }

        public Builder setNativeId(String nativeId) {
            params.nativeId = nativeId;
            return this;
        }

        public Builder setVersionId(String versionId) {
            params.versionId = versionId;
            return this;
        }

        public Builder setAppNameEn(String appNameEn) {
            params.appNameEn = appNameEn;
            return this;
        }

        public Builder setUMAppKey(String umAppKey) {
            params.umAppKey = umAppKey;
            return this;
        }

        public Builder setBugLyAppId(String buglyAppId) {
            params.buglyAppId = buglyAppId;
            return this;
        }

        public Builder setDebug(boolean debug) {
            params.debug = debug;
            return this;
        }

        public GCParams build() {
            return params;
        }
    }
}
