package app.weather;

import app.forecast.JsonCallback;

import e.b0;
import e.e_2;
import e.f_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the raw body string to the callback as a one-element list, on the shared executor.
 */
public class ResponseCallback implements f_2 {

    public final JsonCallback callback;

    public ResponseCallback(WeatherClient client, JsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(e_2 call, b0 response) {
        try {
            // A missing body gives a null element rather than an error.
            String result = response.h != null ? response.h.k() : null;
            final List dataList = new ArrayList();
            dataList.add(result);
            // The body is read before this check, so the response is consumed and closed even with
            // no callback.
            if (callback == null || WeatherClient.executor == null) {
                return;
            }
            WeatherClient.executor.getExecutor().execute(new SuccessRunnable(this, dataList));
        } catch (final Exception e) {
            if (callback == null || WeatherClient.executor == null) {
                return;
            }
            WeatherClient.executor.getExecutor().execute(new ParseErrorRunnable(this, e));
        } finally {
            // Closing runs on every path. Close errors are ignored.
            try {
                response.close();
            } catch (Exception ec) {
            }
        }
    }

    @Override
    public void b(e_2 call, IOException e) {
        if (callback == null || WeatherClient.executor == null) return;
        WeatherClient.executor.getExecutor().execute(new ErrorRunnable(this, e));
    }

}
