/*
 * Keeps the FragmentRef and sends any hourly error to its fragment's showError, casting
 * ref.fragment to SecondFragment, which throws ClassCastException for another type.
 */
package calendar.weather;

import app.api.CityApi;

import com.garnobex.newcalendar.SecondFragment;

/**
 * Takes the hourly forecast for the weather tab in ref; an error is shown there.
 */
public class HourlyHandler implements CityApi.ErrorHandler {
    public final FragmentRef ref;

    public HourlyHandler(FragmentRef ref) {
        this.ref = ref;
    }

    @Override
    public void onError(Throwable throwable) {
        ((SecondFragment) ref.fragment).showError(throwable);
    }
}
