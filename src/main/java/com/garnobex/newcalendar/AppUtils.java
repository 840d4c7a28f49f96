/*
 * Stateless static helpers: a year-range check, a notice dialog, text builders for the
 * eight-characters cells, and a mapping from weather code to drawable. The day and night icons
 * share one decision and differ only in the night flag passed to it.
 */
package com.garnobex.newcalendar;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * App helpers: the supported year range, a notice dialog, the eight-characters cell texts and the
 * weather icons.
 */
public class AppUtils {

    /** Years the calendar covers: 1910 to 2040. */
    public static boolean isSupportedYear(int year) {
        // Both ends are included.
        return year >= 1910 && year <= 2040;
    }

    /** Shows a notice with a close button. */
    public static void showNotice(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing only dismisses the dialog; no other action follows.
                        dialog.dismiss();
                    }
                }).show();
    }

    /** A pillar stands in its cell with the stem above the branch. */
    public static String pillarCell(String pillar) {
        // Splits a two-character pillar into a stem line and a branch line, so "甲子" becomes
        // "甲\n子"; shorter text is returned as it is.
        return pillar.length() < 2 ? pillar : pillar.substring(0, 1) + "\n" + pillar.substring(1);
    }

    /** Ten gods one a line, padded with blank lines to the given count. */
    public static String tenGodLines(List<String> gods, int lines) {
        StringBuilder text = new StringBuilder(String.join("\n", gods));
        for (int i = gods.size(); i < lines; i++) {
            text.append("\n");
        }
        return text.toString();
    }

    /** Hidden stems one a line, beside the ten gods they give. */
    public static String hiddenStemLines(List<String> stems) {
        return String.join("\n", stems);
    }

    /** Day icon for a weather code. */
    public static int dayIcon(String code) {
        return icon(code, false);
    }

    /** Night icon for a weather code. */
    public static int nightIcon(String code) {
        return icon(code, true);
    }

    static int icon(String code, boolean night) {
        int value;
        try {
            value = Integer.parseInt(code);
        } catch (NumberFormatException | NullPointerException e) {
            return R.drawable.weather_unknown;
        }
        // This check comes before the cloud range, so 150 counts as clear even though it lies
        // inside 101..153.
        if (value == 100 || value == 150 || value == 900) {
            return night ? R.drawable.weather_clear_night : R.drawable.weather_clear_day;
        } else if (value >= 101 && value <= 153) {
            return night ? R.drawable.weather_cloud_night : R.drawable.weather_cloud_day;
        } else if (value >= 300 && value < 400) {
            return night ? R.drawable.weather_rain_night : R.drawable.weather_rain_day;
        } else if (value >= 400 && value < 500 || value == 901) {
            return night ? R.drawable.weather_snow_night : R.drawable.weather_snow_day;
        } else if (value >= 500 && value <= 515) {
            return night ? R.drawable.weather_fog_night : R.drawable.weather_fog_day;
        }
        return R.drawable.weather_unknown;
    }
}
