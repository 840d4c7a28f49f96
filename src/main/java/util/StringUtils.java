/*
 * Small string helpers that build text by appending.
 */
package util;

/**
 * String joining for the request URLs and icon codes.
 */
public class StringUtils {

    /** Appends each part to builder and returns the whole. */
    public static String join(StringBuilder builder, String... parts) {
        // The builder keeps any earlier content, which stays at the front of the result.
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
