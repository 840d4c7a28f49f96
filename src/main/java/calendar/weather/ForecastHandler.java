/*
 * Holds a FragmentRef and passes an error to that fragment's showError; ref.fragment must be a
 * SecondFragment, or the cast throws ClassCastException.
 */
package calendar.weather;

import app.api.CityApi;

import com.garnobex.newcalendar.SecondFragment;

/**
 * Takes the daily forecast for the weather tab in ref; an error is shown there.
 */
public class ForecastHandler implements CityApi.ForecastCallback {
    public final FragmentRef ref;

    public ForecastHandler(FragmentRef ref) {
        this.ref = ref;
    }

    public void onError(Throwable throwable) {
        ((SecondFragment) ref.fragment).showError(throwable);
    }
}
