/*
 * Four public string fields for one saved city, each null until it is set.
 */
package com.app.weather.bean;

/**
 * label is "province - city"; cityKey is the city's id.
 */
public class CityHistoryItem {
    public String label;
    public String cityKey;
    public String detailFirst;
    public String detailSecond;
}
