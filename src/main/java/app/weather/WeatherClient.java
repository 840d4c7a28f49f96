package app.weather;

import android.os.Build;

import app.api.SdkConfig;
import app.forecast.JsonCallback;

import c.b.d.j;

import e.p;
import e.w;
import e.y;
import e.z;

import java.util.Map;

public class WeatherClient {
    public static volatile WeatherClient instance;

    public static volatile j converter;
    public static volatile w httpClient;
    public static volatile CallbackExecutor executor;

    /**
     * Double-checked creation. The volatile fields make the fully built shared parts visible to
     * other threads.
     */
    public static WeatherClient getInstance() {
        if (WeatherClient.instance == null) {
            synchronized (WeatherClient.class) {
                if (WeatherClient.converter == null) {
                    WeatherClient.converter = new j();
                }
                if (WeatherClient.httpClient == null) {
                    WeatherClient.httpClient = new w(new w.b_2());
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

    /**
     * Failures, including exceptions while building the request, reach callback.onFailure and are
     * never thrown to the caller.
     */
    public <T> void fetchWeather(String url, Map<String, String> params, final JsonCallback<T> callback) {
        try {
            StringBuilder sb = new StringBuilder(url);
            boolean first = true;
            // Keys and values are appended as given, in map iteration order. A null value appends
            // "null". An empty map leaves the url unchanged.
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

            z.a_2 requestBuilder = new z.a_2();
            requestBuilder.d("GET", null);
            requestBuilder.e(url);
            // Every request carries the client type, SDK version and OS release.
            requestBuilder.a("client", "android");
            requestBuilder.a("SdkVersion", "4.0");
            requestBuilder.a("version", Build.VERSION.RELEASE);
            // Package name and keyId are sent only once SdkConfig.context is set.
            if (SdkConfig.context != null) {
                requestBuilder.a("bid", SdkConfig.context.getPackageName());
                requestBuilder.a("keyId", SdkConfig.keyId);
            }
            z httpRequest = requestBuilder.b();
            w httpClient = WeatherClient.httpClient;
            y call = new y(httpClient, httpRequest, false);
            call.d = ((p) httpClient.h).a;
            // The outcome reaches callback through ResponseCallback.
            call.a(new ResponseCallback(this, callback));

        } catch (final Exception e) {
            // Without an executor the failure is dropped silently.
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
