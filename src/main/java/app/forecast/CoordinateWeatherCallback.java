/*
 * Follows the same GPS-to-city flow as the forecast lookup, but for current conditions. The
 * coordinates become a "longitude,latitude" string for CityApi.lookupCity, and the first result's
 * weather field goes into a NowWeatherRequest handed to ForecastLoader.authorize. Every error path
 * casts the callback to NowHandler, so only a NowHandler may be supplied.
 */
package app.forecast;

import app.api.CityApi;
import app.model.option.Language;
import app.model.option.UnitSystem;
import app.model.weather.WeatherResponse;
import app.weather.GpsLocator;
import calendar.weather.NowHandler;

public class CoordinateWeatherCallback implements GpsLocator.LocationObserver {
    public final ForecastLoader loader;
    public final CityApi.NowWeatherCallback callback;
    public final Language locale;
    public final UnitSystem unit;
    
    public CoordinateWeatherCallback(ForecastLoader loader, CityApi.NowWeatherCallback callback, Language locale, UnitSystem unit) {
        this.loader = loader;
        this.callback = callback;
        this.locale = locale;
        this.unit = unit;
    }
    
    @Override
    public void onError(String reason) {
        // With a null callback the error is dropped, and a callback of another type throws
        // ClassCastException.
        if (callback != null) {
            ((NowHandler) callback).onError(new Throwable(reason));
        }
    }
    
    @Override
    public void onLocation(double longitude, double latitude) {
        String location = longitude + "," + latitude;
        
        CityApi.lookupCity(loader.context, location, new CityApi.GeoListener() {
            @Override
            public void onSuccess(WeatherResponse response) {
                // Uses the first result only; finding none is an error.
                if (response.results.isEmpty()) {
                    // This calls the listener's own onError(Throwable), so the message ends up
                    // wrapped inside another Throwable.
                    onError(new RuntimeException(" City data is empty "));
                    return;
                }
                // The coordinate string is shadowed here, so the task gets the lookup result's
                // weather field instead.
                String location = response.results.get(0).weather;
                // Goes through authorize, the same path loadForecast uses for its own tasks.
                loader.authorize(new NowWeatherRequest(loader, location, locale, unit, callback));
            }
            
            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    ((NowHandler) callback).onError(new Throwable(throwable));
                }
            }
        });
    }
}
