/*
 * Sends GET requests for weather data and delivers the results through a JsonCallback. getInstance
 * must run first: it fills the shared Gson, OkHttpClient and callback executor, keeping any
 * already assigned, and then creates the singleton. fetchWeather appends the parameters as a query
 * string, adds client and version headers, and enqueues the call with a ResponseCallback.
 * Exceptions thrown while building the request are reported through the executor instead.
 */
package app.weather;

import android.os.Build;

import app.forecast.sdk.core.config.SdkConfig;
import app.forecast.JsonCallback;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.Map;

public class WeatherClient {
    public static volatile WeatherClient instance;

    public static volatile Gson converter;
    public static volatile OkHttpClient httpClient;
    public static volatile CallbackExecutor executor;

    public static WeatherClient getInstance() {
        // The unlocked check skips the lock once the singleton exists; the shared fields are set
        // only when null, so values assigned earlier survive.
        if (WeatherClient.instance == null) {
            synchronized (WeatherClient.class) {
                if (WeatherClient.converter == null) {
                    WeatherClient.converter = new Gson();
                }
                if (WeatherClient.httpClient == null) {
                    WeatherClient.httpClient = new OkHttpClient.Builder().build();
                }
                if (WeatherClient.executor == null) {
                    WeatherClient.executor = CallbackExecutor.instance;
                }
                if (WeatherClient.instance == null) {
                    WeatherClient.instance = new WeatherClient();
                }
            }
        }
        return WeatherClient.instance;
    }

    public <T> void fetchWeather(String url, Map<String, String> params, final JsonCallback<T> callback) {
        try {
            // Pairs are appended in the map's iteration order with no encoding. For example, url
            // "/now" with location=101 and lang=en gives "/now?location=101&lang=en". An empty map
            // leaves url unchanged, and a null value is written as "null".
            StringBuilder sb = new StringBuilder(url);
            boolean first = true;
            for (String key : params.keySet()) {
                if (first) {
                    first = false;
                    sb.append("?");
                    sb.append(key);
                    sb.append("=");
                    sb.append(params.get(key));
                    continue;
                }
                sb.append("&");
                sb.append(key);
                sb.append("=");
                sb.append(params.get(key));
            }
            url = sb.toString();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.method("GET", null);
            requestBuilder.url(url);
            requestBuilder.addHeader("client", "android");
            requestBuilder.addHeader("SdkVersion", "4.0");
            requestBuilder.addHeader("version", Build.VERSION.RELEASE);
            // Package name and keyId are sent only once SdkConfig.appContext is set.
            if (SdkConfig.appContext != null) {
                requestBuilder.addHeader("bid", SdkConfig.appContext.getPackageName());
                requestBuilder.addHeader("keyId", SdkConfig.keyId);
            }
            Request httpRequest = requestBuilder.build();
            // The call runs asynchronously, and ResponseCallback later posts the outcome to the
            // executor. If httpClient is still null because getInstance never ran, the
            // NullPointerException lands in the catch below.
            WeatherClient.httpClient.newCall(httpRequest).enqueue(new ResponseCallback(this, callback));

        } catch (final Exception e) {
            // A malformed url or null params also end up here; with no executor the failure is
            // dropped, and the caller hears nothing.
            if (WeatherClient.executor != null) {
                final CallbackExecutor callbackExecutor = WeatherClient.executor;
                Runnable myRunnable = new Runnable() {

                    @Override
                    public void run() {
                        callback.onFailure(new RuntimeException(" Request weather data occurred unexpected exception ", e));
                    }
                };
                callbackExecutor.getExecutor().execute(myRunnable);
            }
        }
    }


}
