/*
 * Hands the one-element list built by ResponseCallback, which holds the raw body string or null,
 * to the owner's JsonCallback.onSuccess.
 */
package app.weather;

import java.util.List;

public class SuccessRunnable implements Runnable {

    public final ResponseCallback owner;
    public final List dataList;


    public SuccessRunnable(ResponseCallback owner, List dataList) {
        this.owner = owner;
        this.dataList = dataList;
    }

    @Override
    public void run() {
        owner.callback.onSuccess(dataList);
    }
}
