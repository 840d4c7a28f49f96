/*
 * Stores each value as a Gson JSON string under its key in one private preferences file and reads
 * it back as the class it is given.
 */
package com.app.weather.util;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Keeps objects as JSON in the app's preferences.
 */
public class Storage {
    public static final String PREFERENCES = "weather_storage";

    /** The object stored under key, or null when there is none. */
    public static <T> T read(Context context, String key, Class<T> type) {
        String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void write(Context context, String key, Object value) {
        // apply() updates memory at once and writes the file in the background.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, new Gson().toJson(value)).apply();
    }
}
