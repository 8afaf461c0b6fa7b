/*
 * Exposes one fixed hex string as a public static constant.
 */
package com.telvovex.na.test;

public class InnerSDKMd5 {

    public static final String md5 = "d0afe216c5bac5e2a19a86c896de950c";
}
