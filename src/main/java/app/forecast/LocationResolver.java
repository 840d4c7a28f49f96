/*
 * Turns a GPS fix into a warning request. onLocation formats the coordinates, looks up the city
 * through CityApi.lookupCity, and hands a new AlarmRequest built from the first result to the
 * dispatcher's authorize. Failures from the locator or from the lookup are wrapped in a Throwable
 * and passed to the callback cast as AlarmPresenter.
 */
package app.forecast;

import app.api.CityApi;
import app.model.weather.WeatherResponse;
import app.model.option.Language;
import app.weather.GpsLocator;
import common.calendar.app.alarm.presenter.AlarmPresenter;

public class LocationResolver implements GpsLocator.LocationObserver {
    public final Language language;
    public final CityApi.AlarmListener callback;

    public final WeatherParams dispatcher;

    @Override
    public void onLocation(double longitude, double latitude) {
        // Uses Java's double formatting, so 116.4 and 39.9 give "116.4,39.9".
        String location = longitude + "," + latitude;
        CityApi.lookupCity(dispatcher.context, location, new CityApi.GeoListener() {
            @Override
            public void onSuccess(WeatherResponse data) {
                // The weather field of the first result, parsed from field 1 of its entry, becomes
                // the location for the warning request; finding none is an error.
                if (data.results.isEmpty()) {
                    onError(new RuntimeException(" City data is empty "));
                    return;
                }
                String location = data.results.get(0).weather;
                // The same dispatcher, language and callback are passed on, so the warning result
                // reaches the presenter that started the lookup.
                dispatcher.authorize(new AlarmRequest(dispatcher, location, language, callback));
            }

            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    // The wrapper keeps the lookup failure as its cause; a null callback drops the
                    // error.
                    Throwable error = new Throwable(throwable);
                    ((AlarmPresenter) callback).onError(error);
                }
            }
        });
    }

    @Override
    public void onError(String errorMessage) {
        // The locator's message becomes the message of the Throwable.
        Throwable throwable = new Throwable(errorMessage);
        ((AlarmPresenter) callback).onError(throwable);
    }

    public LocationResolver(WeatherParams dispatcher, CityApi.AlarmListener callback, Language language) {
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.language = language;
    }
}
