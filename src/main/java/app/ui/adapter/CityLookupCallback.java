package app.ui.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.app.weather.bean.CityHistory;
import com.app.weather.bean.CityHistoryItem;
import com.app.weather.util.Storage;

import app.model.weather.a_2;
import d.a.a.a.e.b_2;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: CityLookupCallback
 * @Description: 城市查询回调
 */
public class CityLookupCallback implements b_2.b_3 {

    public final CitySearchAdapter adapter;

    public final String cacheKey;

    public final String cityName;

    public CityLookupCallback(CitySearchAdapter adapter, String cacheKey, String cityName) {
        this.adapter = adapter;
        this.cacheKey = cacheKey;
        this.cityName = cityName;
    }

    @Override
    public void b(a_2 weatherResponse) {

        List<CityHistoryItem> cities = new ArrayList<>();

        // Only an OK status writes history. The first location is used, so the response must
        // contain at least one.
        if (weatherResponse.a.equals(d.a.a.a.c.c.a_2.OK.b)) {

            a_2.a_3 location = weatherResponse.b.get(0);

            String tempHigh = location.c;

            String tempLow = location.d;

            String windSpeed = location.e;

            // Fallbacks: text is the high value, or the low value when high is empty. detailSecond
            // is windSpeed when low is empty, otherwise text.
            String text = TextUtils.isEmpty(tempHigh) ? tempLow : tempHigh;

            String detailSecond = TextUtils.isEmpty(tempLow) ? windSpeed : text;

            CityHistoryItem cityHistory = new CityHistoryItem();
            // The " - " separator is later split at its hyphen by CitySearchAdapter.
            cityHistory.label = detailSecond + " - " + location.a;
            cityHistory.cityKey = location.b;
            cityHistory.detailFirst = windSpeed;
            cityHistory.detailSecond = tempLow;

            adapter.history = Storage.read(adapter.fragment.m(), cacheKey, CityHistory.class);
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
            if (cities.size() == 10) {
                cities.remove(9);
            }
            cities.add(0, cityHistory);

            CityHistory newHistory = new CityHistory();
            newHistory.items = cities;
            Storage.write(adapter.fragment.m(), cacheKey, newHistory);

        }

    }

    /**
     * On failure, nothing is written. The popup still closes and the weather reload starts.
     */
    @Override
    public void a(Throwable throwable) {

        Log.i("sky", "onError: ");

        if (adapter.fragment.cityPopup != null) {

            adapter.fragment.cityPopup.dismiss();

        }

        adapter.fragment.progressBar.setVisibility(View.VISIBLE);

        adapter.fragment.loadWeatherData();
    }

}
