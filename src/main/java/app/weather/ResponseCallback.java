/*
 * Bridges OkHttp's asynchronous callbacks to a JsonCallback. The response body is read as text on
 * OkHttp's thread, and then a SuccessRunnable, ParseErrorRunnable or ErrorRunnable is posted to
 * WeatherClient.executor to deliver the outcome. With a null callback or executor, the outcome is
 * dropped.
 */
package app.weather;

import app.forecast.JsonCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResponseCallback implements Callback {

    public final JsonCallback callback;

    public ResponseCallback(WeatherClient client, JsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // The body is read here, before the finally block closes the response, because the
            // posted runnable runs later; a missing body yields null.
            String result = response.body() != null ? response.body().string() : null;
            final List dataList = new ArrayList();
            dataList.add(result);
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
            try {
                response.close();
            } catch (Exception ec) {
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (callback == null || WeatherClient.executor == null) return;
        WeatherClient.executor.getExecutor().execute(new ErrorRunnable(this, e));
    }

}
