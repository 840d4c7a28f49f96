package app.forecast;

import android.content.Context;

/**
 * BaseLoader whose signParams, authorize and context serve AlarmRequest and LocationResolver.
 */
public class WeatherParams extends BaseLoader {

    public WeatherParams(Context context) {
        super(context);
    }
}
