/*
 * Starts weather and city requests, and each call reports back only through the listener or
 * callback it is given. Every overload that takes a location string builds a new dispatcher
 * (CityParams, ForecastLoader, WeatherParams or ForecastClient). It then either hands that
 * dispatcher a request through authorize, where the request also holds the same dispatcher, or
 * calls one of the dispatcher's load methods directly. Each overload without a location starts
 * GpsLocator instead, with a callback object that carries a new dispatcher and the options, and
 * leaves the rest of the work to it. Nothing is kept between calls.
 */
package app.api;

import android.content.Context;

import app.forecast.AlarmRequest;
import app.forecast.CityLookupCallback;
import app.forecast.CityLookupRequest;
import app.forecast.CityParams;
import app.forecast.CoordinateWeatherCallback;
import app.forecast.ForecastClient;
import app.forecast.ForecastLoader;
import app.forecast.ForecastTask;
import app.forecast.LocationHandler;
import app.forecast.LocationResolver;
import app.forecast.LocationWeatherFetcher;
import app.forecast.NowWeatherRequest;
import app.forecast.WeatherParams;
import app.model.geo.GeoResponse;
import app.model.option.Language;
import app.model.option.Precision;
import app.model.option.Region;
import app.model.option.UnitSystem;
import app.model.weather.WeatherResponse;
import app.weather.GpsLocator;

/**
 * The weather SDK's entry points: city lookup, and now, daily, hourly, warning and air by a
 * location id or by the device's position.
 */
public class CityApi {

    /**
     * Receives a WeatherResponse on success or the Throwable that ended the call; lookupCity
     * reports to this type.
     */
    public interface GeoListener {
        void onSuccess(WeatherResponse response);

        void onError(Throwable throwable);
    }

    /**
     * Receives a GeoResponse on success or a Throwable; both getAirNow overloads report to this
     * type.
     */
    public interface ErrorListener {
        void onSuccess(GeoResponse response);

        void onError(Throwable throwable);
    }

    /**
     * Has only an error method; both getWeatherHourly overloads take this type.
     */
    public interface ErrorHandler {
        void onError(Throwable throwable);
    }

    public interface AlarmListener {
    }

    public interface ForecastCallback {
    }

    public interface NowWeatherCallback {
    }

    /**
     * Short form of the full lookupCity below, passing Precision.FUZZY, Region.WORLD, 10 for
     * number and Language.ZH_HANS.
     */
    public static void lookupCity(Context context, String location, GeoListener listener) {
        lookupCity(context, location, Precision.FUZZY, Region.WORLD, 10, Language.ZH_HANS, listener);
    }

    public static void lookupCity(Context context, String location, Precision mode, Region range, int number,
                                  Language language, GeoListener listener) {
        // The dispatcher is created first because the request takes it as an argument, and that
        // same instance is then asked to authorize the request.
        CityParams dispatcher = new CityParams(context);
        dispatcher.authorize(new CityLookupRequest(dispatcher, location, language, mode, number, range, listener));
    }

    public static void getWeatherNow(Context context, String location, Language language, UnitSystem unit,
                                     NowWeatherCallback callback) {
        ForecastLoader loader = new ForecastLoader(context);
        loader.authorize(new NowWeatherRequest(loader, location, language, unit, callback));
    }

    public static void getWeatherNow(Context context, Language language, UnitSystem unit, NowWeatherCallback callback) {
        // The callback gets a fresh ForecastLoader together with the language and unit, because no
        // location string exists yet to pass on.
        GpsLocator.startLocating(context, new CoordinateWeatherCallback(new ForecastLoader(context), callback, language, unit));
    }

    public static void getWeatherForecast(Context context, String location, Language language, UnitSystem unit,
                                          int days, ForecastCallback callback) {
        // Unlike getWeatherNow, there is no authorize step here; loadForecast receives every
        // argument directly.
        new ForecastLoader(context).loadForecast(location, language, unit, days, callback);
    }

    public static void getWeatherForecast(Context context, Language language, UnitSystem unit, int days,
                                          ForecastCallback callback) {
        // Same position-first pattern as the no-location getWeatherNow, with days also carried by
        // the callback.
        GpsLocator.startLocating(context, new CityLookupCallback(new ForecastLoader(context), callback, language, unit, days));
    }

    public static void getWeatherHourly(Context context, String location, Language language, UnitSystem unit,
                                        int hours, ErrorHandler callback) {
        new ForecastLoader(context).loadHourly(location, language, unit, hours, callback);
    }

    public static void getWeatherHourly(Context context, Language language, UnitSystem unit, int hours,
                                        ErrorHandler callback) {
        GpsLocator.startLocating(context, new LocationWeatherFetcher(new ForecastLoader(context), callback, language, unit, hours));
    }

    public static void getWarning(Context context, String location, Language language, AlarmListener callback) {
        // Same dispatcher-then-request order as lookupCity, here with WeatherParams and
        // AlarmRequest.
        WeatherParams dispatcher = new WeatherParams(context);
        dispatcher.authorize(new AlarmRequest(dispatcher, location, language, callback));
    }

    public static void getWarning(Context context, Language language, AlarmListener callback) {
        GpsLocator.startLocating(context, new LocationResolver(new WeatherParams(context), callback, language));
    }

    public static void getAirNow(Context context, String location, Language language, ErrorListener listener) {
        // Same order again with ForecastClient and ForecastTask; the listener is handed to the
        // task.
        ForecastClient client = new ForecastClient(context);
        client.authorize(new ForecastTask(client, location, language, listener));
    }

    public static void getAirNow(Context context, Language language, ErrorListener listener) {
        GpsLocator.startLocating(context, new LocationHandler(new ForecastClient(context), listener, language));
    }
}
