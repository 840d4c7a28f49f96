/*
 * Holds a weather lookup reply; LocationWeatherFetcher uses the first item's weather field as the
 * marker for its hourly request.
 */
package app.model.weather;

import java.util.List;

public class WeatherResponse {
    public String status;
    public List<WeatherItem> results;

    public static class WeatherItem {
        public String date;
        public String weather;
        public String tempHigh;
        public String tempLow;
        public String wind;
    }

}
