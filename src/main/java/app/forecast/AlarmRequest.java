/*
 * Fetches the current weather warning for one location and passes the result to the alarm screen.
 * run builds a query map, lets the dispatcher sign it, and sends it through WeatherClient to the
 * warning/now path under ApiConfig.baseUrl. The first string of the reply is split into lines of
 * prefixed fields, each coded with a hex length, and parsed into a SearchResponse whose items
 * carry a city name and code. The callback, cast to AlarmPresenter, then drives the SecondFragment
 * view: it shows the first item and caches the response in Storage, or clears the view, or reports
 * an error.
 */
package app.forecast;

import android.text.TextUtils;

import app.api.CityApi;
import app.config.ApiConfig;
import app.model.SearchResponse;
import app.model.option.Language;
import app.model.option.ResponseCode;
import app.weather.WeatherClient;
import com.garnobex.newcalendar.SecondFragment;
import util.StringUtils;
import common.calendar.app.alarm.AlarmView;
import common.calendar.app.alarm.presenter.AlarmPresenter;
import com.app.weather.util.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A task run by a BaseLoader; every input is fixed in the constructor, so one instance describes
 * one request.
 */
public class AlarmRequest implements BaseLoader.Task {
    public final String location;
    public final Language language;
    /**
     * May be null, in which case the reply is still parsed but nothing is reported; when it is
     * set, every reporting branch casts it to AlarmPresenter.
     */
    public final CityApi.AlarmListener callback;

    /**
     * Must not be null, because run calls signParams on it without a check.
     */
    public final WeatherParams dispatcher;

    @Override
    public void run() {
        HashMap<String, String> params = new HashMap<>();
        params.put("location", location);
        params.put("lang", language.code);
        params.put("gzip", "y");
        // Called after all four entries are put, so the dispatcher sees the complete map.
        dispatcher.signParams(params);
        WeatherClient.getInstance().fetchWeather(StringUtils.join(new StringBuilder(), ApiConfig.baseUrl, "warning/now"),
                params, new JsonCallback<String>() {
                    @Override
                    public void onSuccess(List<String> data) {
                        // A null or empty list ends the callback without any effect: neither the
                        // view nor the callback hears of it.
                        if (data != null && data.size() > 0) {
                            String result = data.get(0);
                            String[] array = result.split("\n");
                            SearchResponse searchBean = new SearchResponse();
                            List<String> rlItems = new ArrayList<>();
                            List<String> rsItems = new ArrayList<>();
                            List<SearchResponse.SearchItem> items = new ArrayList<>();
                            for (int i = 0; i < array.length; i++) {
                                String line = array[i];
                                // The first line becomes the status, and since there is no else it
                                // is also tested against the prefixes below.
                                if (i == 0) {
                                    searchBean.status = line;
                                }
                                // A line starting with B carries two length-coded fields that are
                                // read and dropped; whatever follows them stays in line and is
                                // then tested for W, RS and RL, so one line can hold several
                                // sections.
                                if (line.startsWith("B")) {
                                    line = line.substring(1);
                                    // Skip the two length-prefixed basic fields.
                                    for (int k = 0; k < 2; k++) {
                                        String basic = line;
                                        if (TextUtils.isEmpty(basic)) {
                                            basic = "00";
                                        }
                                        // Two hex digits give a length from 0 to 255; for example
                                        // "03abc09..." yields 3, so data1 is "abc".
                                        int length = Integer.valueOf(basic.substring(0, 2), 16);
                                        String data1;
                                        if (length > 0) {
                                            data1 = basic.substring(2, 2 + length);
                                        } else {
                                            data1 = "";
                                        }

                                        if (TextUtils.isEmpty(data1)) {
                                            data1 = null;
                                        }
                                        int len = data1 == null ? 0 : data1.length();
                                        // Cuts off the prefix and the value, which leaves the next
                                        // field at the front of line.
                                        line = basic.substring(2 + len);
                                    }
                                }
                                if (line.startsWith("W")) {
                                    line = line.substring(1);
                                    // Entries are separated by |, and each entry yields one
                                    // SearchItem even if all its fields come out null.
                                    String[] entries = line.split("\\|");
                                    for (String weather : entries) {
                                        SearchResponse.SearchItem location = new SearchResponse.SearchItem();
                                        // Each field is prefixed with its length as two hex digits.
                                        for (int k = 0; k < 9; k++) {
                                            String ele = weather;
                                            // An exhausted entry is read as "00", so missing
                                            // trailing fields get length zero and end up null.
                                            if (TextUtils.isEmpty(ele)) {
                                                ele = "00";
                                            }
                                            int length = Integer.valueOf(ele.substring(0, 2), 16);
                                            String data1;
                                            if (length > 0) {
                                                data1 = ele.substring(2, 2 + length);
                                            } else {
                                                data1 = "";
                                            }

                                            // Zero-length fields become null, so absent values
                                            // reach the items as null and never as empty strings.
                                            if (TextUtils.isEmpty(data1)) {
                                                data1 = null;
                                            }

                                            int len = data1 == null ? 0 : data1.length();
                                            weather = ele.substring(2 + len);
                                            // Only field 6 (city name) and field 8 (city code) are
                                            // kept; the other seven are read just to move past
                                            // them.
                                            switch (k) {
                                                case 6:
                                                    location.cityName = data1;
                                                    break;
                                                case 8:
                                                    location.cityCode = data1;
                                                    break;
                                            }
                                        }
                                        items.add(location);
                                    }
                                }
                                // RS and RL lines are split on | and collected into rsItems and
                                // rlItems.
                                if (line.startsWith("RS")) {
                                    line = line.substring(2);
                                    rsItems.addAll(Arrays.asList(line.split("\\|")));
                                }
                                if (line.startsWith("RL")) {
                                    line = line.substring(2);
                                    rlItems.addAll(Arrays.asList(line.split("\\|")));
                                }
                            }
                            searchBean.items = items;
                            if (callback != null) {
                                // An empty status means the reply had no usable first line, and
                                // this is reported as an error instead of touching the view.
                                if (!TextUtils.isEmpty(searchBean.status)) {
                                    AlarmPresenter presenter = (AlarmPresenter) callback;
                                    // Show and cache the first alarm; otherwise clear the alarm view.
                                    if (ResponseCode.OK.code.equalsIgnoreCase(searchBean.status)) {
                                        List<SearchResponse.SearchItem> alarms = searchBean.items;
                                        // The status comparison ignores case; an OK status with no
                                        // items falls through and clears the view.
                                        if (alarms != null && alarms.size() > 0) {
                                            AlarmView view = presenter.owner.view;
                                            SearchResponse.SearchItem alarm = searchBean.items.get(0);
                                            ((SecondFragment) view).showAlarm(alarm);
                                            // The whole SearchResponse is written under the key
                                            // "alarm", not just the item being shown.
                                            Storage.write(presenter.owner.context, "alarm", searchBean);
                                            // Returning here skips the call below that clears the
                                            // view.
                                            return;
                                        }
                                    }
                                    ((SecondFragment) presenter.owner.view).showAlarm(null);
                                } else {
                                    ((AlarmPresenter) callback).onError(new RuntimeException(" Alarm data is empty "));
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Transport failures go to the presenter unchanged; with a null callback
                        // they are dropped.
                        if (callback != null) {
                            ((AlarmPresenter) callback).onError(throwable);
                        }
                    }
                });
    }

    /**
     * LocationResolver passes the dispatcher first and takes the location from the weather field
     * of the first city lookup result.
     */
    public AlarmRequest(WeatherParams dispatcher, String location, Language language, CityApi.AlarmListener callback) {
        this.dispatcher = dispatcher;
        this.location = location;
        this.language = language;
        this.callback = callback;
    }
}
