/*
 * Formats integer text with the locale's grouping.
 */
package format;

import java.text.NumberFormat;

/**
 * Numbers written in the system locale's digits.
 */
public class TextFormat {

    public static String formatNumber(String number) {
        // "1234567" gives "1,234,567" in an English locale; non-integer text makes parseLong
        // throw.
        return NumberFormat.getIntegerInstance().format(Long.parseLong(number));
    }
}
