/*
 * Takes the result of a city lookup started by the search adapter and, on success, turns the first
 * returned result into a history entry. It reads the history stored under the cache key, drops
 * entries whose cityKey equals the looked-up name, keeps the list at ten and writes it back,
 * leaving the read value in the adapter's shared history field. On failure it closes the
 * fragment's city popup and starts a fresh weather load.
 */
package app.ui.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.app.weather.bean.CityHistory;
import com.app.weather.bean.CityHistoryItem;
import com.app.weather.util.Storage;

import app.api.CityApi;
import app.model.option.ResponseCode;
import app.model.weather.WeatherResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: CityLookupCallback
 * @Description: 城市查询回调
 */
public class CityLookupCallback implements CityApi.GeoListener {

    public final CitySearchAdapter adapter;

    public final String cacheKey;

    public final String cityName;

    public CityLookupCallback(CitySearchAdapter adapter, String cacheKey, String cityName) {
        this.adapter = adapter;
        this.cacheKey = cacheKey;
        this.cityName = cityName;
    }

    @Override
    public void onSuccess(WeatherResponse weatherResponse) {

        List<CityHistoryItem> cities = new ArrayList<>();

        // Any other status leaves the stored history as it was, and only the first element of
        // results is used.
        if (weatherResponse.status.equals(ResponseCode.OK.code)) {

            WeatherResponse.WeatherItem location = weatherResponse.results.get(0);

            String tempHigh = location.tempHigh;

            String tempLow = location.tempLow;

            String windSpeed = location.wind;

            // Fallback chain: with tempHigh "", tempLow "12" and wind "3", text is "12" and
            // detailSecond is "12"; when tempLow is empty, detailSecond takes the wind value
            // instead.
            String text = TextUtils.isEmpty(tempHigh) ? tempLow : tempHigh;

            String detailSecond = TextUtils.isEmpty(tempLow) ? windSpeed : text;

            CityHistoryItem cityHistory = new CityHistoryItem();
            // The adapter's binder splits the label at its first hyphen to get its two leading
            // parts.
            cityHistory.label = detailSecond + " - " + location.date;
            cityHistory.cityKey = location.weather;
            cityHistory.detailFirst = windSpeed;
            cityHistory.detailSecond = tempLow;

            adapter.history = Storage.read(adapter.fragment.getContext(), cacheKey, CityHistory.class);
            if (adapter.history != null) {
                List<CityHistoryItem> cacheHistories = adapter.history.items;
                if (cacheHistories != null) {
                    cities = cacheHistories;
                }
            }
            // 确保历史记录不重复
            for (int i = 0; i < cities.size(); i++) {
                if (cities.get(i).cityKey.equals(cityName)) {
                    cities.remove(i);
                }
            }
            // A list of exactly ten loses its last entry before the prepend, so it goes back to
            // ten.
            if (cities.size() == 10) {
                cities.remove(9);
            }
            cities.add(0, cityHistory);

            CityHistory newHistory = new CityHistory();
            newHistory.items = cities;
            Storage.write(adapter.fragment.getContext(), cacheKey, newHistory);

        }

    }

    @Override
    public void onError(Throwable throwable) {

        Log.i("sky", "onError: ");

        if (adapter.fragment.cityPopup != null) {

            adapter.fragment.cityPopup.dismiss();

        }

        adapter.fragment.progressBar.setVisibility(View.VISIBLE);

        adapter.fragment.loadWeatherData();
    }

}
