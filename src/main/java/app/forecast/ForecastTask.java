/*
 * Fetches the air/now endpoint for one location and parses its line-based text reply into a
 * GeoResponse for the error listener. The run method builds the query parameters, has the client
 * sign them, and hands them to the WeatherClient singleton with a callback. The callback splits
 * the first returned string into lines. The first line becomes the status, RS and RL lines are
 * split on pipes, and B and N lines are read as runs of fields, each led by a two-digit hex
 * length. Only the second and fourth fields of a plain N line reach the location, which is
 * attached to the response before the listener is told of success or error.
 */
package app.forecast;

import android.text.TextUtils;

import app.api.CityApi;
import app.config.ApiConfig;
import app.model.geo.GeoResponse;
import app.model.option.Language;
import app.weather.WeatherClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ForecastTask implements BaseLoader.Task {
    public final ForecastClient client;
    public final String location;
    public final Language localeConfig;
    public final CityApi.ErrorListener listener;

    public ForecastTask(ForecastClient client, String location, Language language, CityApi.ErrorListener listener) {
        this.client = client;
        this.location = location;
        this.localeConfig = language;
        this.listener = listener;
    }

    @Override
    public void run() {
        // All three parameters are put in before signParams is called, so the client sees the full
        // set.
        HashMap<String, String> params = new HashMap<>();
        params.put("location", location);
        params.put("lang", localeConfig.code);
        params.put("gzip", "y");
        client.signParams(params);
        // The URL reads the mutable static baseUrl at each run, so it is the base address followed
        // by "air/now".
        WeatherClient.getInstance().fetchWeather(ApiConfig.baseUrl + "air/now", params, new JsonCallback<String>() {
            @Override
            public void onSuccess(List<String> weathers) {
                // A null or empty list reaches neither listener callback, and only the first
                // string is parsed.
                if (weathers != null && weathers.size() > 0) {
                    String weather = weathers.get(0);
                    String[] weatherResult = weather.split("\n");

                    GeoResponse preference = new GeoResponse();
                    List<String> weatherSummary = new ArrayList<>();
                    List<String> weatherBody = new ArrayList<>();
                    GeoResponse.GeoLocation location = new GeoResponse.GeoLocation();
                    List<GeoResponse.GeoMarker> customMarkers = new ArrayList<>();
                    for (int i = 0; i < weatherResult.length; i++) {
                        String line = weatherResult[i];
                        // Whatever the first line holds, including any prefix, becomes the status,
                        // and that line is still tested against the prefixes below.
                        if (i == 0) { // first line
                            preference.status = line;
                        }
                        // RS line: pipe-separated values
                        if (line.startsWith("RS")) {
                            // line keeps its prefix, so the values are not tested against the
                            // later prefixes.
                            weatherSummary.addAll(Arrays.asList(line.substring(2).split("\\|")));
                        }
                        // RL line: pipe-separated values
                        if (line.startsWith("RL")) {
                            weatherBody.addAll(Arrays.asList(line.substring(2).split("\\|")));
                        }
                        // B line: two length-prefixed fields, skipped
                        if (line.startsWith("B")) {
                            // Drops the B prefix, and the loop then consumes two fields. For
                            // example, "03abc02xy" yields "abc" and then "xy". The shortened line
                            // then goes on to the N test.
                            line = line.substring(1);
                            for (int j = 0; j < 2; j++) {
                                // get the first 2 number
                                if (TextUtils.isEmpty(line)) {
                                    // An exhausted line becomes "00", a zero-length field, so
                                    // reading past the end yields null instead of throwing.
                                    line = "00";
                                }
                                // The length is read in radix 16, so "0A" gives 10 and "FF" gives
                                // 255, the largest possible field.
                                int lengthValue = Integer.valueOf(line.substring(0, 2), 16);
                                String value = lengthValue > 0 ? line.substring(2, lengthValue + 2) : "";
                                // Empty values are kept as null.
                                value = TextUtils.isEmpty(value) ? null : value;
                                line = line.substring(lengthValue + 2);
                            }
                        }
                        // N line: NS holds markers, otherwise location fields
                        if (line.startsWith("N")) {
                            // NS lines hold pipe-separated markers, and each marker is read as
                            // thirteen length-prefixed fields in turn.
                            if (line.startsWith("NS")) {
                                line = line.substring(2);
                                String[] markers = line.split("\\|");
                                for (int j = 0; j < markers.length; j++) {
                                    GeoResponse.GeoMarker marker = new GeoResponse.GeoMarker();
                                    String markerItem = markers[j];
                                    for (int pos = 0; pos < 13; pos++) {
                                        // get the first 2 number
                                        if (TextUtils.isEmpty(markerItem)) {
                                            markerItem = "00";
                                        }
                                        int lengthValue = Integer.valueOf(markerItem.substring(0, 2), 16);
                                        String value = lengthValue > 0 ? markerItem.substring(2, lengthValue + 2) : "";
                                        value = TextUtils.isEmpty(value) ? null : value;
                                        markerItem = markerItem.substring(lengthValue + 2);
                                    }
                                    // One marker is added for each pipe-separated item.
                                    customMarkers.add(marker);
                                }
                            } else {
                                // Other N lines drop one prefix character and read eleven fields.
                                // Only index 1 goes to the name and index 3 to the code.
                                line = line.substring(1);
                                for (int pos = 0; pos < 11; pos++) {
                                    // get the first 2 number
                                    if (TextUtils.isEmpty(line)) {
                                        line = "00";
                                    }
                                    int lengthValue = Integer.valueOf(line.substring(0, 2), 16);
                                    String value = lengthValue > 0 ? line.substring(2, lengthValue + 2) : "";
                                    value = TextUtils.isEmpty(value) ? null : value;
                                    line = line.substring(lengthValue + 2);
                                    // For example, "N01a02bc01d" gives "a" at index 0, name "bc"
                                    // and "d" at index 2. At index 3 the line is empty, so it
                                    // becomes "00" and the code is null.
                                    switch (pos) {
                                        case 1:
                                            location.name = value;
                                            break;
                                        case 3:
                                            location.code = value;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // The location is attached even when no N line appeared, in which case its
                    // fields stay unset.
                    preference.location = location;
                    if (listener != null) {
                        // Success needs a non-empty first line; otherwise the listener gets a
                        // RuntimeException.
                        if (!TextUtils.isEmpty(preference.status)) {
                            listener.onSuccess(preference);
                        } else {
                            listener.onError(new RuntimeException(" Forecast data is empty "));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Transport failures go to the listener unchanged.
                if (listener != null) {
                    listener.onError(throwable);
                }
            }
        });
    }
}
