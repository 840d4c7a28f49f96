/*
 * Builds the weather tab and starts its five weather requests. The handlers, the warning presenter
 * and the inner air listener then write their results into the public views. loadWeatherData picks
 * a language, reads that language's saved city history and queries either by the first saved
 * city's key or, with no city, without a key. Tapping the city label opens a popup. An empty
 * search box there lists the saved history, and typed text runs a fuzzy lookup whose results are
 * turned into history-style entries for CitySearchAdapter. Failures from any source end in
 * showError, which swaps the loading state for a message.
 */
package com.garnobex.newcalendar;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.CityApi;
import app.model.SearchResponse;
import app.model.forecast.ForecastResponse;
import app.model.forecast.NowResponse;
import app.model.geo.GeoResponse;
import app.model.option.Language;
import app.model.option.Precision;
import app.model.option.Region;
import app.model.option.ResponseCode;
import app.model.option.UnitSystem;
import app.model.weather.WeatherResponse;
import app.ui.adapter.CitySearchAdapter;
import app.ui.adapter.ForecastAdapter;
import calendar.weather.ForecastHandler;
import calendar.weather.FragmentRef;
import calendar.weather.HourlyHandler;
import calendar.weather.NowHandler;
import com.app.weather.bean.CityHistory;
import com.app.weather.bean.CityHistoryItem;
import com.app.weather.util.Settings;
import com.app.weather.util.Storage;
import com.heweather.owp.view.horizonview.HourlyForecastView;
import common.calendar.app.alarm.AlarmView;
import common.calendar.app.alarm.presenter.AlarmPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather tab: current weather, the hourly curve, the daily list, the warning and the air
 * quality of the newest city in the search history, or of the device's position when there is
 * none. The loaders and handlers call back into the public members.
 */
public class SecondFragment extends Fragment implements AlarmView {
    /**
     * The public views are written from outside the fragment. All of them stay null until
     * onCreateView has run.
     */
    public HourlyForecastView hourlyForecastView;
    /** Set by the hourly loader from the first hour shown; picks the day or night icon of now. */
    public boolean isDay;
    public TextView highTempText, lowTempText;
    /** The loading view hides when loadedCount reaches requestCount; only the hourly load counts. */
    public int loadedCount, requestCount;
    public View loadingView;
    /**
     * A new popup is built on every tap of the city label, and only the latest is kept here.
     */
    public PopupWindow cityPopup;
    public ProgressBar progressBar;

    public TextView cityText, errorText, nowTempText, nowDetailText, airText, alarmText;
    public ImageView nowIcon;
    public RecyclerView dailyList;
    /**
     * Set by each loadWeatherData. The popup's history key and lookup language follow whatever
     * language the last load chose.
     */
    private Language language;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment returns the root and the
        // framework attaches it.
        View root = inflater.inflate(R.layout.fragment_second, container, false);
        cityText = root.findViewById(R.id.weather_city);
        progressBar = root.findViewById(R.id.weather_progress);
        errorText = root.findViewById(R.id.weather_error);
        nowIcon = root.findViewById(R.id.weather_now_icon);
        nowTempText = root.findViewById(R.id.weather_now_temp);
        nowDetailText = root.findViewById(R.id.weather_now_detail);
        airText = root.findViewById(R.id.weather_air);
        alarmText = root.findViewById(R.id.weather_alarm);
        highTempText = root.findViewById(R.id.weather_high);
        lowTempText = root.findViewById(R.id.weather_low);
        hourlyForecastView = root.findViewById(R.id.weather_hourly);
        loadingView = root.findViewById(R.id.weather_loading);
        dailyList = root.findViewById(R.id.weather_daily);
        // The daily list needs a layout manager before any adapter set by showForecast can lay out
        // rows.
        dailyList.setLayoutManager(new LinearLayoutManager(getContext()));

        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCityPopup();
            }
        });
        // Runs on every view creation, so coming back to the tab reloads everything.
        loadWeatherData();
        return root;
    }

    /**
     * Starts the five requests for the chosen city. The results come back on the main thread
     * through the handlers, the presenter and the air listener.
     */
    public void loadWeatherData() {
        // The application context goes to requests and handlers that may finish after this
        // fragment's view is gone.
        final Context context = requireContext().getApplicationContext();
        // 设置为英文，或跟随系统且系统语言为英文时使用英文
        language = Settings.language.equals("en")
                || (Settings.language.equals("sys") && Settings.systemLanguage.equals("en"))
                ? Language.EN : Language.ZH_HANS;
        // Each language keeps its own history under its own storage key. A missing history, null
        // items or an empty list all mean no city.
        CityHistory history = Storage.read(context, language == Language.EN ? "cityBeanEn" : "cityBean", CityHistory.class);
        CityHistoryItem city = history == null || history.items == null || history.items.isEmpty() ? null : history.items.get(0);

        // The error is hidden and loading shown before any request starts, so a reload after a
        // failure begins clean.
        errorText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // The counters reset on each load, so the hourly result can hide the loading view again.
        loadedCount = 0;
        requestCount = 1;
        // One FragmentRef is shared by the three forecast handlers of this load.
        FragmentRef ref = new FragmentRef(this, context);
        // With no saved city, the calls carry no city key. The return keeps the keyed calls below
        // from running.
        if (city == null) {
            cityText.setText(R.string.weather_location);
            CityApi.getWeatherNow(context, language, UnitSystem.METRIC, new NowHandler(ref));
            CityApi.getWeatherHourly(context, language, UnitSystem.METRIC, 24, new HourlyHandler(ref));
            CityApi.getWeatherForecast(context, language, UnitSystem.METRIC, 7, new ForecastHandler(ref));
            CityApi.getWarning(context, language, new AlarmPresenter(this, context));
            CityApi.getAirNow(context, language, new AirListener());
            return;
        }
        // The label is "province - city"; the name shown is the part after the first hyphen.
        cityText.setText(city.label.substring(city.label.indexOf("-") + 1).trim());
        // For the name above, a label "P - N" gives "N". A label with no hyphen is shown whole,
        // because indexOf gives -1 and the cut starts at 0. These five calls pass the city's key.
        CityApi.getWeatherNow(context, city.cityKey, language, UnitSystem.METRIC, new NowHandler(ref));
        CityApi.getWeatherHourly(context, city.cityKey, language, UnitSystem.METRIC, 24, new HourlyHandler(ref));
        CityApi.getWeatherForecast(context, city.cityKey, language, UnitSystem.METRIC, 7, new ForecastHandler(ref));
        CityApi.getWarning(context, city.cityKey, language, new AlarmPresenter(this, context));
        CityApi.getAirNow(context, city.cityKey, language, new AirListener());
    }

    /** NowDetails holds temp in obsTime, the icon code in temp and the condition in feelsLike. */
    public void showNow(NowResponse now) {
        // Either the now or the daily result hides the progress bar, whichever comes first.
        progressBar.setVisibility(View.GONE);
        NowResponse.NowDetails details = now.now;
        // An obsTime of "23" shows as "23°".
        nowTempText.setText(details.obsTime + "°");
        // isDay keeps whatever the hourly loader last set. Before any hourly result it is false,
        // so the night icon is used.
        nowIcon.setImageResource(isDay ? AppUtils.dayIcon(details.temp) : AppUtils.nightIcon(details.temp));
        // humidity holds the wind direction, windDir the wind scale and windScale the humidity.
        nowDetailText.setText(nowDetailText.getContext().getString(R.string.weather_now_detail, details.feelsLike,
                details.humidity, details.windDir, details.windScale, details.precip));
    }

    public void showForecast(ForecastResponse forecast) {
        progressBar.setVisibility(View.GONE);
        // Each result gets a fresh adapter, which replaces the previous day list.
        dailyList.setAdapter(new ForecastAdapter(dailyList.getContext(), forecast.forecasts));
    }

    /** alarm.cityName holds the warning text; null hides the warning. */
    public void showAlarm(SearchResponse.SearchItem alarm) {
        if (alarm == null) {
            alarmText.setVisibility(View.GONE);
            return;
        }
        // The text is set before the view is made visible, so an old warning never flashes.
        alarmText.setText(alarm.cityName);
        alarmText.setVisibility(View.VISIBLE);
    }

    /** Uses only the views it holds, so it also works after the fragment has left the screen. */
    @Override
    public void showError(Throwable throwable) {
        // Both indicators are hidden, so one failure ends the loading state even though the hourly
        // counter never reaches requestCount.
        progressBar.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        // A throwable without a message falls back to toString, which at least names its class.
        String message = throwable.getMessage() == null ? throwable.toString() : throwable.getMessage();
        errorText.setText(errorText.getContext().getString(R.string.weather_error, message));
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * An empty box lists the history of the current language; typed text lists the cities found.
     * A tap on a city is handled by CitySearchAdapter.
     */
    private void showCityPopup() {
        // Inflated with no parent, since the PopupWindow below hosts the content.
        View content = LayoutInflater.from(requireContext()).inflate(R.layout.popup_city, null);
        final RecyclerView list = content.findViewById(R.id.city_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        EditText search = content.findViewById(R.id.city_search);
        // Every edit reruns the listing, so each keystroke after the first starts its own lookup.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes a box holding only spaces count as empty, which lists the history
                // again.
                final String keyword = s.toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    showHistory(list);
                    return;
                }
                // The keyword is captured as final so the callback can hand it to the adapter with
                // the results.
                CityApi.lookupCity(list.getContext(), keyword, Precision.FUZZY, Region.WORLD, 10, language, new CityApi.GeoListener() {
                    @Override
                    public void onSuccess(WeatherResponse response) {
                        // Lookup items hold name in date, id in weather, adm2 in tempHigh, the
                        // province in tempLow and the country in wind. A "204" lists nothing.
                        List<CityHistoryItem> cities = new ArrayList<>();
                        // Any status other than OK leaves cities empty, so the adapter shows no
                        // rows.
                        if (ResponseCode.OK.code.equals(response.status)) {
                            for (WeatherResponse.WeatherItem item : response.results) {
                                // Built as CityLookupCallback builds a history entry.
                                String text = TextUtils.isEmpty(item.tempHigh) ? item.tempLow : item.tempHigh;
                                CityHistoryItem city = new CityHistoryItem();
                                // Suppose adm2 is empty, the province is "P", the country is "C"
                                // and the name is "N": text is "P" and the label is "P - N". If
                                // the province is empty too, the label is "C - N". Either way
                                // loadWeatherData later shows "N".
                                city.label = (TextUtils.isEmpty(item.tempLow) ? item.wind : text) + " - " + item.date;
                                // The lookup id becomes cityKey, which loadWeatherData passes to
                                // every request once this entry is stored.
                                city.cityKey = item.weather;
                                city.detailFirst = item.wind;
                                city.detailSecond = item.tempLow;
                                cities.add(city);
                            }
                        }
                        // Search results pass the keyword and true, while showHistory passes ""
                        // and false.
                        list.setAdapter(new CitySearchAdapter(SecondFragment.this, cities, keyword, true));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Lookup failures show in the tab's error text, not inside the popup.
                        showError(throwable);
                    }
                });
            }
        });
        // The box starts empty, so the list is filled with history before the popup appears.
        showHistory(list);
        // The last argument makes the popup focusable, so the search box can take typed text.
        cityPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Anchored below the city label.
        cityPopup.showAsDropDown(cityText);
    }

    private void showHistory(RecyclerView list) {
        // Uses the same per-language key as loadWeatherData.
        CityHistory history = Storage.read(list.getContext(), language == Language.EN ? "cityBeanEn" : "cityBean", CityHistory.class);
        // A null history or null items gives an empty list. Otherwise the stored list object
        // itself goes to the adapter.
        List<CityHistoryItem> cities = history == null || history.items == null ? new ArrayList<CityHistoryItem>() : history.items;
        list.setAdapter(new CitySearchAdapter(this, cities, "", false));
    }

    /** The air result: location.name holds the aqi, location.code the category. */
    private class AirListener implements CityApi.ErrorListener {
        @Override
        public void onSuccess(GeoResponse response) {
            // Any non-empty status arrives here; only "200" carries the fields.
            if (ResponseCode.OK.code.equals(response.status)) {
                // A non-OK status leaves the air text as it was.
                airText.setText(airText.getContext().getString(R.string.weather_air, response.location.name, response.location.code));
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // Air failures share the tab's single error text with every other request.
            showError(throwable);
        }
    }
}
