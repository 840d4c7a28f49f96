/*
 * Holds the base address that request URLs are built from.
 */
package app.config;

public class ApiConfig {

    public static String baseUrl = "https://api.heweather.net/v7/sdk/";
}
