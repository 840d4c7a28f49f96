/*
 * Static helpers with no state. Two give a device id: one may fall back to "unknown", and the
 * other is built from Build fields. The toParam overloads turn values into text for JSON.
 */
package app.weather;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Device identifiers for the authorization form, and the text form of its JSON values.
 */
public class DeviceUtils {

    /** The phone's device id, or "unknown" when it has none or may not be read. */
    public static String getDeviceId(Context context) {
        try {
            // The permission is checked first because reading the device id without
            // READ_PHONE_STATE is refused with a SecurityException; any exception still ends in
            // "unknown" below.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // A null or empty id also becomes "unknown".
                return orDefault(tm.getDeviceId(), "unknown");
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    /** An id made from the build's fields, the same on every start. */
    public static String getFallbackId() {
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // A name-based UUID of the joined fields, so devices whose seven fields match always get
        // the same id.
        return UUID.nameUUIDFromBytes(fields.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String orDefault(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /** Text that can stand between the quotes of a JSON string. */
    public static String toParam(String value) {
        // null becomes an empty string rather than the text "null".
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String toParam(int value) {
        return String.valueOf(value);
    }

    public static String toParam(long value) {
        return String.valueOf(value);
    }

    /**
     * String.valueOf gives Java's float text, so 1.5f becomes "1.5".
     */
    public static String toParam(float value) {
        return String.valueOf(value);
    }
}
