/*
 * Turns a GPS fix into a forecast request. The coordinates are looked up as a city, the first
 * match's weather field becomes the location, and a ForecastTask for that location is passed to
 * the client's authorize method. Errors from the locator or from the lookup reach the error
 * listener wrapped in a new Throwable.
 */
package app.forecast;

import app.api.CityApi;
import app.model.option.Language;
import app.model.weather.WeatherResponse;
import app.weather.GpsLocator;

public class LocationHandler implements GpsLocator.LocationObserver {
    public final ForecastClient forecastClient;
    public final CityApi.ErrorListener errorListener;
    public final Language localeConfig;

    public LocationHandler(ForecastClient forecastClient, CityApi.ErrorListener errorListener, Language localeConfig) {
        this.forecastClient = forecastClient;
        this.errorListener = errorListener;
        this.localeConfig = localeConfig;
    }

    @Override
    public void onError(String errorMessage) {
        if (errorListener != null) {
            // The message becomes a Throwable with no cause.
            errorListener.onError(new Throwable(errorMessage));
        }
    }

    @Override
    public void onLocation(double longitude, double latitude) {
        // Coordinates go out as "longitude,latitude" in default double formatting, e.g.
        // "116.4,39.9".
        CityApi.lookupCity(forecastClient.context, longitude + "," + latitude, new CityApi.GeoListener() {
            @Override
            public void onSuccess(WeatherResponse response) {
                // Only the first result is used; finding none is an error.
                if (response.results.isEmpty()) {
                    // This call resolves to the GeoListener's own onError below, which wraps the
                    // exception once more.
                    onError(new RuntimeException(" City data is empty "));
                    return;
                }
                String findLocation = response.results.get(0).weather;
                // The task reuses this handler's listener and language, so forecast results go to
                // the same listener as lookup errors.
                forecastClient.authorize(new ForecastTask(forecastClient, findLocation, localeConfig, errorListener));
            }

            @Override
            public void onError(Throwable throwable) {
                if (errorListener != null) {
                    errorListener.onError(new Throwable(throwable));
                }
            }
        });
    }
}
