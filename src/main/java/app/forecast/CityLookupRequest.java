/*
 * Looks up cities for a location string and returns them as a WeatherResponse through a
 * CityApi.GeoListener. run puts six query entries, including SdkConfig.key, into a map, lets the
 * dispatcher sign it, and sends it with WeatherClient to a fixed lookup URL. The first reply
 * string is split into lines: the first line is the status, RS and RL lines become lists, and each
 * other line holds |-separated entries of 13 fields coded with hex lengths, five of which fill a
 * WeatherItem. A non-empty status goes to onSuccess; an empty status or an empty reply goes to
 * onError.
 */
package app.forecast;

import android.text.TextUtils;

import app.api.CityApi;
import app.forecast.sdk.core.config.SdkConfig;
import app.model.weather.WeatherResponse;
import app.model.option.Language;
import app.model.option.Precision;
import app.model.option.Region;
import app.weather.WeatherClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CityLookupRequest implements BaseLoader.Task {
  public final String location;
  public final Language language;
  public final Precision mode;
  public final int number;
  public final Region range;
  /**
   * May be null; then both results and errors are dropped.
   */
  public final CityApi.GeoListener listener;

  public final CityParams dispatcher;

  @Override
  public void run() {
    HashMap<String, String> params = new HashMap<>();
    params.put("location", location);
    params.put("lang", language.code);
    params.put("mode", mode.label);
    // Sent as a decimal string, so 10 becomes "10".
    params.put("number", String.valueOf(number));
    params.put("range", range.label);
    params.put("key", SdkConfig.key);
    // Called after all six entries are put, so the dispatcher sees the complete map.
    dispatcher.signParams(params);
    WeatherClient.getInstance().fetchWeather("https://geoapi.heweather.net/v2/sdk/city/lookup", params,
        new JsonCallback<String>() {
          @Override
          public void onSuccess(List<String> data) {
            // Null or empty data reaches onError.
            if (data != null && data.size() > 0) {
              String result = data.get(0);
              String[] results = result.split("\n");
              WeatherResponse geoBean = new WeatherResponse();
              List<WeatherResponse.WeatherItem> items = new ArrayList<>();
              List<String> rlItems = new ArrayList<>();
              List<String> rsItems = new ArrayList<>();
              // The else-if chain gives each line exactly one role: the first line is only the
              // status, and later lines are RS, RL or data.
              for (int i = 0; i < results.length; i++) {
                String line = results[i];
                if (i == 0) {
                  geoBean.status = line;
                } else if (line.startsWith("RS")) {
                  line = line.substring(2);
                  rsItems.addAll(Arrays.asList(line.split("\\|")));
                } else if (line.startsWith("RL")) {
                  line = line.substring(2);
                  rlItems.addAll(Arrays.asList(line.split("\\|")));
                } else {
                  // A data line without | still yields one entry, and an empty line yields one
                  // item whose fields are all null.
                  String[] array = line.split("\\|");
                  for (String weather : array) {

                    WeatherResponse.WeatherItem location = new WeatherResponse.WeatherItem();
                    // Each field is prefixed with its length as two hex digits.
                    for (int k = 0; k < 13; k++) {
                      String ele = weather;
                      if (TextUtils.isEmpty(ele)) {
                        ele = "00";
                      }
                      // For an entry "02ab00...", field 0 gets "ab", the cut leaves "00...", and
                      // field 1 has length zero and so becomes null.
                      int length = Integer.valueOf(ele.substring(0, 2), 16);
                      String data1;
                      if (length > 0) {
                        data1 = ele.substring(2, 2 + length);
                      } else {
                        data1 = "";
                      }

                      if (TextUtils.isEmpty(data1)) {
                        data1 = null;
                      }

                      int len = data1 == null ? 0 : data1.length();
                      weather = ele.substring(2 + len);
                      // Fields 0, 1, 4, 5 and 6 map to date, weather, tempHigh, tempLow and wind;
                      // fields 2, 3 and 7 to 12 are read only to move past them.
                      switch (k) {
                        case 0:
                          location.date = data1;
                          break;
                        case 1:
                          location.weather = data1;
                          break;
                        case 4:
                          location.tempHigh = data1;
                          break;
                        case 5:
                          location.tempLow = data1;
                          break;
                        case 6:
                          location.wind = data1;
                          break;
                      }
                    }
                    items.add(location);
                  }
                }
              }
              // results is empty only when every line after the status is an RS or RL line.
              geoBean.results = items;
              if (listener != null) {
                if (!TextUtils.isEmpty(geoBean.status)) {
                  listener.onSuccess(geoBean);
                } else {
                  listener.onError(new RuntimeException("GeoBean data is empty "));
                }
              }
            } else if (listener != null) {
              listener.onError(new RuntimeException("GeoBean data is empty "));
            }
          }

          @Override
          public void onFailure(Throwable throwable) {
            if (listener != null) {
              listener.onError(throwable);
            }
          }
        });
  }

  public CityLookupRequest(CityParams dispatcher, String location, Language language, Precision mode, int number, Region range, CityApi.GeoListener listener) {
    this.dispatcher = dispatcher;
    this.location = location;
    this.language = language;
    this.mode = mode;
    this.number = number;
    this.range = range;
    this.listener = listener;
  }
}
