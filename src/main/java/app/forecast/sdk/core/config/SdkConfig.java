/*
 * Process-wide settings kept in static fields that any code reads and writes directly; keyId and
 * key start as empty strings and the others as null.
 */
package app.forecast.sdk.core.config;

import android.content.Context;

/**
 * The SDK's settings. keyId goes into a request header, where a null value is refused, so it
 * always holds a string.
 */
public class SdkConfig {
    public static Context appContext;
    public static String secret;
    public static String username;
    public static String keyId = "";
    public static String key = "";
}
