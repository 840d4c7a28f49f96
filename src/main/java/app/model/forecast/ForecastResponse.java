/*
 * Holds a daily forecast reply; each item's fields start as empty strings rather than null.
 */
package app.model.forecast;

import java.util.List;

public class ForecastResponse {
    public String status;
    public List<ForecastItem> forecasts;

    public static class ForecastItem {
        public String date = "";
        public String text = "";
        public String minTemp = "";
        public String maxTemp = "";
    }
}
