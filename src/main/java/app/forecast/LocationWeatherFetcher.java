/*
 * Turns a device position into an hourly forecast request. As a GpsLocator observer it receives
 * longitude and latitude, asks CityApi for the matching city, and passes the first result's
 * weather field to ForecastLoader.loadHourly along with the stored language, unit system and day
 * count. Errors at either step reach the shared ErrorHandler as Throwables; with a null handler
 * they are dropped.
 */
package app.forecast;

import app.api.CityApi;
import app.model.option.Language;
import app.model.option.UnitSystem;
import app.model.weather.WeatherResponse;
import app.weather.GpsLocator;

public class LocationWeatherFetcher implements GpsLocator.LocationObserver {

    public final ForecastLoader client;
    public final CityApi.ErrorHandler callback;
    public final Language language;
    public final UnitSystem unit;
    public final int days;

    public LocationWeatherFetcher(ForecastLoader client, CityApi.ErrorHandler callback, Language language, UnitSystem unit, int days) {
        this.client = client;
        this.callback = callback;
        this.language = language;
        this.unit = unit;
        this.days = days;
    }

    @Override
    public void onError(String error) {
        if (this.callback != null) {
            this.callback.onError(new Throwable(error));
        }
    }

    @Override
    public void onLocation(double longitude, double latitude) {
        CityApi.GeoListener responseCallback = new CityApi.GeoListener() {

            @Override
            public void onSuccess(WeatherResponse response) {
                // Only the first result is used; finding none is an error.
                if (response.results.isEmpty()) {
                    // Inside the listener this call resolves to the listener's own
                    // onError(Throwable), so the message reaches the handler wrapped as a cause.
                    onError(new RuntimeException(" City data is empty "));
                    return;
                }
                String marker = response.results.get(0).weather;
                // The same handler is passed on, so forecast failures reach it too.
                client.loadHourly(marker, language, unit, days, callback);
            }

            @Override
            public void onError(Throwable exception) {
                if (callback != null) {
                    callback.onError(new Throwable(exception));
                }
            }
        };
        // The query is "longitude,latitude" as received, e.g. "116.39,39.91".
        CityApi.lookupCity(client.context, "" + longitude + "," + latitude, responseCallback);
    }
}
