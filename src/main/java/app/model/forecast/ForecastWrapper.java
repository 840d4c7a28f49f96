/*
 * Holds a forecast reply as a status plus entries of date, text and one temperature.
 */
package app.model.forecast;

import java.util.List;

public class ForecastWrapper {
    public String status;
    public List<ForecastEntry> entries;

    public static class ForecastEntry {
        public String date;
        public String text;
        public String temp;
    }
}
