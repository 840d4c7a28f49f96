package app.weather;

import app.forecast.BaseLoader;
import app.forecast.SdkMarker;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

/**
 * Passes the raw body to a BaseLoader.RequestCallback, reading it on the executor's thread.
 */
public class WeatherCallback implements Callback {

    public final SdkMarker callback;

    public WeatherCallback(WeatherClient client, SdkMarker callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call call, final Response response) {
        // With no callback or executor, nothing is run and the response is closed at once.
        if (callback != null && WeatherClient.executor != null) {
            WeatherClient.executor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // A missing body or a read error counts as a failed request; a callback that
                    // is no RequestCallback has no one to tell.
                    try {
                        ((BaseLoader.RequestCallback) callback).onResponse(response.body().string());
                    } catch (Exception e) {
                        if (callback instanceof BaseLoader.RequestCallback && ((BaseLoader.RequestCallback) callback).listener != null) {
                            ((BaseLoader.RequestCallback) callback).listener.onFailure();
                        }
                    } finally {
                        // The response is closed only after the body has been read.
                        try {
                            if (response != null) {
                                response.close();
                            }
                        } catch (Exception ec) {
                        }
                    }

                }
            });
        } else {
            response.close();
        }
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        if (callback != null && WeatherClient.executor != null) {
            WeatherClient.executor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // the exception is built but not handed on; the listener is only told of the failure
                    new RuntimeException(" Request weather data occurred IOException ", e);
                    // Only listener.onFailure() is called, without details. A null listener hears
                    // nothing.
                    BaseLoader.Listener listener = ((BaseLoader.RequestCallback) callback).listener;
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            });
        }
    }
}
