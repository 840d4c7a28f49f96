/*
 * A plain data holder for the current-weather answer, with the status and the nested now details,
 * every value kept as a string.
 */
package app.model.forecast;

/**
 * Current weather: a status plus the fields the N line fills.
 */
public class NowResponse {
    public String status;
    public NowDetails now;

    public static class NowDetails {
        public String obsTime;
        public String temp;
        public String feelsLike;
        public String humidity;
        public String windDir;
        public String windScale;
        public String precip;
    }
}
