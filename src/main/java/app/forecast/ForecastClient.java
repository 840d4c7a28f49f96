/*
 * Constructs a BaseLoader bound to an Android Context and adds nothing else.
 */
package app.forecast;

import android.content.Context;

public class ForecastClient extends BaseLoader {

    public ForecastClient(Context context) {
        super(context);
    }
}
