/*
 * Keeps the FragmentRef and sends an error to its fragment's showError; the cast to SecondFragment
 * throws ClassCastException if ref.fragment is of another type.
 */
package calendar.weather;

import app.api.CityApi;

import com.garnobex.newcalendar.SecondFragment;

/**
 * Takes the current weather for the weather tab in ref; an error is shown there.
 */
public class NowHandler implements CityApi.NowWeatherCallback {
    public final FragmentRef ref;

    public NowHandler(FragmentRef ref) {
        this.ref = ref;
    }

    public void onError(Throwable throwable) {
        ((SecondFragment) ref.fragment).showError(throwable);
    }
}
