/*
 * BaseLoader subclass used to sign CityLookupRequest parameters; it only forwards the Context.
 */
package app.forecast;

import android.content.Context;

public class CityParams extends BaseLoader {

  public CityParams(Context context) {
    super(context);
  }
}
