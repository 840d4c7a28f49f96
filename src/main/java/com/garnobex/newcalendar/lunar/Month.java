/*
 * Builds a calendar month grid from a year, a zero-based Calendar month and a day. It computes the
 * month length, the weekday offset of the 1st and the number of week rows. It then fills days with
 * one MonthDay per cell, starting on the Sunday on or before the 1st, and marks leading cells type
 * 1 and trailing cells type 2. The lookup methods map a date, or today, to a cell index. Parceling
 * writes only year, month and day, and the grid is rebuilt on read.
 */
package com.garnobex.newcalendar.lunar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Month implements Parcelable
{
    public final int year;
    public final int month;
    public final int day;
    public boolean isToday;
    /**
     * Ranges 0 to 6, with Sunday as 0, because Calendar.DAY_OF_WEEK counts Sunday as 1.
     */
    public int firstDayOffset;
    public int daysInMonth;
    public List<MonthDay> days = new ArrayList<>();
    public int weekCount;

    public Month(int year, int month, int day)
    {
        this.year = year;
        this.month = month;
        this.day = day;

        Calendar firstDayOfMonth = Calendar.getInstance();
        firstDayOfMonth.set(year, month, day);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        // Compares only year and month, so this is true for every day of the current month.
        isToday = firstDayOfMonth.get(Calendar.YEAR) == today.get(Calendar.YEAR) && firstDayOfMonth.get(Calendar.MONTH) == today.get(Calendar.MONTH);
        daysInMonth = firstDayOfMonth.getActualMaximum(Calendar.DATE);
        firstDayOfMonth.set(year, month, 1);
        // For example, a 1st falling on Wednesday (DAY_OF_WEEK 4) gives offset 3, and the next
        // line steps back three days to the preceding Sunday.
        firstDayOffset = firstDayOfMonth.get(Calendar.DAY_OF_WEEK) - 1;
        firstDayOfMonth.add(Calendar.DATE, -firstDayOffset);
        int dayCount = firstDayOffset + daysInMonth;
        // Rounds up to whole weeks; for example, offset 3 plus 31 days gives 34 cells, so 4 full
        // weeks plus a remainder of 6 makes 5 rows.
        weekCount = dayCount / 7 + (dayCount % 7 != 0 ? 1 : 0);

        for(int i = 0; i < weekCount; i++)
        {
            for(int j = 0; j < 7; j++)
            {
                // MonthDay copies the millis into its own Calendar, so advancing firstDayOfMonth
                // below does not change cells already added.
                MonthDay monthDay = new MonthDay(firstDayOfMonth);
                int index = i * 7 + j;
                monthDay.inMonth = index >= firstDayOffset && index < firstDayOffset + daysInMonth;
                if(index < firstDayOffset)
                    monthDay.type = 1;
                if(index >= firstDayOffset + daysInMonth)
                    monthDay.type = 2;
                days.add(monthDay);
                firstDayOfMonth.add(Calendar.DATE, 1);
            }
        }
    }

    public int indexOfDay(int day)
    {
        for(int i = 0; i < days.size(); i++)
        {
            MonthDay item = days.get(i);
            // The inMonth check matters because leading and trailing cells can carry the same date
            // number, such as a trailing 1.
            if(item.inMonth && item.calendar.get(Calendar.DATE) == day)
                return i;
        }

        return -1;
    }

    public int indexOfToday()
    {
        // Relies on isToday meaning the current month, since the day is then looked up among
        // in-month cells.
        if(!isToday)
            return -1;
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        return indexOfDay(today.get(Calendar.DATE));
    }

    public MonthDay getDay(int pos)
    {
        // Returns null for any position at or past the end of the grid.
        if(days.size() <= pos)
            return null;
        else
            return days.get(pos);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the constructor inputs are written; the derived fields, including isToday, are
        // recomputed against the current time when read back.
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.day);
    }

    public static final Creator<Month> CREATOR = new Creator<Month>()
    {
        @Override
        public Month createFromParcel(Parcel in)
        {
            return new Month(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public Month[] newArray(int size)
        {
            return new Month[size];
        }
    };
}
