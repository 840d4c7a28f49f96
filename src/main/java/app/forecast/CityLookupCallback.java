/*
 * Turns a GPS fix into a multi-day forecast request. onLocation joins the coordinates into a
 * "longitude,latitude" string and asks CityApi.lookupCity for matching cities. It then passes the
 * first result's weather field, with the stored locale, unit and day count, to
 * ForecastLoader.loadForecast. Location and lookup errors both reach the callback as a Throwable,
 * so the callback must be a ForecastHandler.
 */
package app.forecast;

import app.api.CityApi;
import app.model.option.Language;
import app.model.option.UnitSystem;
import app.model.weather.WeatherResponse;
import app.weather.GpsLocator;
import calendar.weather.ForecastHandler;

public class CityLookupCallback implements GpsLocator.LocationObserver {
    public final ForecastLoader loader;
    public final CityApi.ForecastCallback callback;
    public final Language locale;
    public final UnitSystem unit;
    public final int days;
    
    public CityLookupCallback(ForecastLoader loader, CityApi.ForecastCallback callback, Language locale, UnitSystem unit, int days) {
        this.loader = loader;
        this.callback = callback;
        this.locale = locale;
        this.unit = unit;
        this.days = days;
    }
    
    @Override
    public void onError(String reason) {
        // A null callback drops the error, and a non-null one that is not a ForecastHandler throws
        // ClassCastException.
        if (callback != null) {
            ((ForecastHandler) callback).onError(new Throwable(reason));
        }
    }
    
    @Override
    public void onLocation(double longitude, double latitude) {
        // Plain double concatenation, so 116.4 and 39.9 become "116.4,39.9".
        String location = longitude + "," + latitude;
        
        CityApi.lookupCity(loader.context, location, new CityApi.GeoListener() {
            @Override
            public void onSuccess(WeatherResponse response) {
                // Uses only the first lookup result; finding none is an error.
                if (response.results.isEmpty()) {
                    // This call resolves to the listener's own onError below, so the message is
                    // wrapped once more before it reaches the callback.
                    onError(new RuntimeException(" City data is empty "));
                    return;
                }
                // This local shadows the coordinate string, so what is passed on is the lookup
                // result's weather field.
                String location = response.results.get(0).weather;
                loader.loadForecast(location, locale, unit, days, callback);
            }
            
            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    ((ForecastHandler) callback).onError(new Throwable(throwable));
                }
            }
        });
    }
}
