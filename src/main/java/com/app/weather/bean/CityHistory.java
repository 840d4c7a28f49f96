/*
 * Holds the saved city entries in one list field, which stays null until it is set.
 */
package com.app.weather.bean;

import java.util.List;

/**
 * The cities chosen before, newest first.
 */
public class CityHistory {
    public List<CityHistoryItem> items;
}
