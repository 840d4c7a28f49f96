package com.garnobex.newcalendar;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.SearchResponse;
import app.model.forecast.ForecastResponse;
import app.model.forecast.NowResponse;
import com.heweather.owp.view.horizonview.HourlyForecastView;
import common.calendar.app.alarm.AlarmView;

/** SKELETON: the weather tab. */
public class SecondFragment extends Fragment implements AlarmView {
    public HourlyForecastView hourlyForecastView;
    public boolean isDay;
    public TextView highTempText, lowTempText;
    public int loadedCount, requestCount;
    public View loadingView;
    public PopupWindow cityPopup;
    public ProgressBar progressBar;

    public void loadWeatherData() {
    }

    public void showNow(NowResponse now) {
    }

    public void showForecast(ForecastResponse forecast) {
    }

    public void showAlarm(SearchResponse.SearchItem alarm) {
    }

    @Override
    public void showError(Throwable throwable) {
    }
}
