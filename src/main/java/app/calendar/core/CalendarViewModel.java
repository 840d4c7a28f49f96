/*
 * Keeps calendar state as plain public fields in a ViewModel so that both tabs read and write the
 * same values; the constructor sets year, month and day from the device clock once, when the
 * ViewModel is created.
 */
package app.calendar.core;

import androidx.lifecycle.ViewModel;

import java.util.Calendar;

/**
 * The activity's calendar state, shared by the calendar and eight-characters tabs: the date the
 * calendar opens on (today, month zero-based) and the day picked last (selectYear 0 until then).
 */
public class CalendarViewModel extends ViewModel {
    public boolean initialized;
    public int year, month, day;
    public int selectYear, selectMonth, selectDay;
    public boolean value;

    public CalendarViewModel() {
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        day = today.get(Calendar.DAY_OF_MONTH);
    }
}
