/*
 * Process-wide static settings; systemLanguage is read once when the class loads, so a later
 * change of the device locale is not seen here.
 */
package com.app.weather.util;

import java.util.Locale;

/**
 * language is "sys" (follow the system), "en" or "zh"; systemLanguage is the system's language
 * code; brand names the phone maker's number style.
 */
public class Settings {
    public static String language = "sys";
    public static String systemLanguage = Locale.getDefault().getLanguage();
    public static String brand = "";
}
