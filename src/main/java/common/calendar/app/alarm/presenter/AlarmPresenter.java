/*
 * Bridges warning results from CityApi to an AlarmView. Owner keeps the view and context together.
 * Errors are forwarded straight to the view's showError.
 */
package common.calendar.app.alarm.presenter;

import android.content.Context;

import app.api.CityApi;
import common.calendar.app.alarm.AlarmView;

/**
 * Takes the warnings for owner's view; an error is shown there.
 */
public class AlarmPresenter implements CityApi.AlarmListener {
    /**
     * Owner is built once per presenter, and a new presenter is made on every load.
     */
    public final Owner owner;

    public AlarmPresenter(AlarmView view, Context context) {
        this.owner = new Owner(view, context);
    }

    public void onError(Throwable throwable) {
        // The error goes unchanged to the view, which turns it into its own message.
        owner.view.showError(throwable);
    }

    public static class Owner {
        public final AlarmView view;
        public final Context context;

        public Owner(AlarmView view, Context context) {
            this.view = view;
            this.context = context;
        }
    }
}
