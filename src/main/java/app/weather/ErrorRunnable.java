/*
 * Reports a failed HTTP call to the owner's JsonCallback, wrapping the IOException as the cause of
 * a RuntimeException; ResponseCallback runs it on the callback executor.
 */
package app.weather;

import java.io.IOException;

public class ErrorRunnable implements Runnable {

    public final ResponseCallback owner;
    public final IOException exception;

    public ErrorRunnable(ResponseCallback owner, IOException exception) {
        this.owner = owner;
        this.exception = exception;
    }

    @Override
    public void run() {
        owner.callback.onFailure(new RuntimeException(" Request weather data occurred IOException ", exception));
    }
}
