package app.weather;

import app.forecast.BaseLoader;
import app.forecast.SdkMarker;

import e.b0;
import e.e_2;
import e.f_2;

import java.io.IOException;

/**
 * Passes the raw body to a BaseLoader.RequestCallback, reading it on the executor's thread.
 */
public class WeatherCallback implements f_2 {

    public final SdkMarker callback;

    public WeatherCallback(WeatherClient client, SdkMarker callback) {
        this.callback = callback;
    }

    @Override
    public void a(e_2 call, final b0 response) {
        // With no callback or executor, nothing is run and the response is not closed here.
        if (callback != null && WeatherClient.executor != null) {
            WeatherClient.executor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // A failed cast, a missing body or a read error is swallowed, so the callback
                    // gets nothing.
                    try {
                        ((BaseLoader.RequestCallback) callback).onResponse(response.h.k());
                    } catch (Exception e) {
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
        }
    }

    @Override
    public void b(e_2 call, final IOException e) {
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
