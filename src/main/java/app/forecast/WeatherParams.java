package app.forecast;

import android.content.Context;

/**
 * BaseLoader whose sign, execute and context serve AlarmRequest and LocationResolver.
 */
public class WeatherParams extends BaseLoader {

    public WeatherParams(Context context) {
        super(context);
    }
}
