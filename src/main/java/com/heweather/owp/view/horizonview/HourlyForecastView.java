package com.heweather.owp.view.horizonview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.model.forecast.ForecastWrapper;

import java.util.List;

/** SKELETON: the hourly temperature curve. */
public class HourlyForecastView extends View {
    public static int I;
    public List<ForecastWrapper.ForecastEntry> j;
    public List<Integer> k;
    public int highestTemp, lowestTemp;

    public HourlyForecastView(Context context) {
        super(context);
    }

    public HourlyForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighestTemp(int temp) {
        highestTemp = temp;
    }

    public void setLowestTemp(int temp) {
        lowestTemp = temp;
    }
}
