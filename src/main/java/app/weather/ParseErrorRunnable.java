/*
 * Reports any exception caught while ResponseCallback handled a response to the owner's
 * JsonCallback.onFailure, wrapped as the cause of a RuntimeException, on the callback executor.
 */
package app.weather;

public class ParseErrorRunnable implements Runnable {

    public final ResponseCallback owner;
    public final Exception exception;

    public ParseErrorRunnable(ResponseCallback owner, Exception exception) {
        this.owner = owner;
        this.exception = exception;
    }

    @Override
    public void run() {
        owner.callback.onFailure(new RuntimeException(" Parse weather data (json format) occurred JSONException ", exception));
    }
}
