/*
 * Describes one grid cell. It copies a moment into its own Calendar and converts that solar date
 * to a lunar year, month, day and leap-month flag using LunarCalendar's year table. It then
 * computes sexagenary year, month and day indexes, flags weekends and today, and picks a display
 * label. Label priority is a lunar holiday, then a solar holiday, then a solar term, else the
 * lunar day name, or the month name on lunar day 1. Parceling stores only the millis and reruns
 * the constructor.
 */
package com.garnobex.newcalendar.lunar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import calendar.app.common.lunar.LunarCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class MonthDay implements Parcelable
{
    public boolean inMonth = true;
    public Calendar calendar;
    public LunarCalendar lunarCalendar;
    public int type;
    public boolean hasHoliday;
    public String label;
    public int dayOfMonth;
    public boolean isWeekend;
    public boolean isToday;

    public MonthDay(Calendar calendar)
    {
        this.calendar = Calendar.getInstance();
        LunarCalendar created;
        // Construction of the LunarCalendar is serialized on the class monitor.
        synchronized (LunarCalendar.class)
        {
            created = new LunarCalendar();
        }
        this.lunarCalendar = created;
        this.calendar.setTimeInMillis(calendar.getTimeInMillis());

        // Convert the solar date into the lunar date fields
        LunarCalendar lunar = this.lunarCalendar;
        long timeInMillis = calendar.getTimeInMillis();
        lunar.utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        lunar.solarCalendar = Calendar.getInstance();
        lunar.solarCalendar.setTimeInMillis(timeInMillis);
        lunar.lunarYear = 1900;
        // Days elapsed since 1900-01-31
        long offset = (timeInMillis - new GregorianCalendar(1900, 0, 31).getTimeInMillis()) / 86400000L;
        int yearDays = lunar.lunarYearDays(lunar.lunarYear);
        // Subtracts whole lunar year lengths until the remainder fits within one year, stopping at
        // 2100.
        while(lunar.lunarYear < 2100 && offset >= yearDays)
        {
            offset -= yearDays;
            lunar.lunarYear++;
            yearDays = lunar.lunarYearDays(lunar.lunarYear);
        }

        // The low four bits of the year's table entry give the leap month number; 0 and 15 both
        // mean no leap month.
        int leapMonth = LunarCalendar.LUNAR_INFO[lunar.lunarYear - 1900] & 0xf;
        if(leapMonth == 15)
            leapMonth = 0;
        int lunarMonth = 1;
        boolean leapPassed = false;
        boolean inLeapMonth = false;
        int monthDays = 0;
        // The loop ends once the remaining offset is 0 (the first day of a month) or is smaller
        // than the current month's length.
        while(lunarMonth < 13 && offset > 0L)
        {
            if(leapPassed && inLeapMonth)
            {
                monthDays = lunar.leapMonthDays(lunar.lunarYear);
                inLeapMonth = false;
            }
            else
            {
                // The shift binds before the &, so month 1 tests bit value 32768 and month 12
                // tests 16; a set bit gives a 30-day month.
                if((LunarCalendar.LUNAR_INFO[lunar.lunarYear - 1900] & 65536 >> lunarMonth) != 0)
                    monthDays = 30;
                else
                    monthDays = 29;
            }
            if(offset < monthDays)
                break;
            offset -= monthDays;
            // After the regular month whose number is the leap month, continue without
            // incrementing, so the next pass measures the leap repetition of the same number.
            if(leapMonth == lunarMonth && !leapPassed)
            {
                leapPassed = true;
                inLeapMonth = true;
                continue;
            }
            lunarMonth++;
        }
        lunar.lunarMonthDays = monthDays;
        lunar.lunarMonth = lunarMonth;
        lunar.isLeapMonth = lunarMonth == leapMonth && leapPassed;
        // The remaining offset is zero-based within the month, hence the +1.
        lunar.lunarDay = (int) offset + 1;
        lunar.solarYear = lunar.solarCalendar.get(Calendar.YEAR);
        lunar.solarMonth = lunar.solarCalendar.get(Calendar.MONTH);
        lunar.solarDay = lunar.solarCalendar.get(Calendar.DATE);

        int springTermDay = lunar.solarTermDay(lunar.solarYear, 2);
        int solarMonth = lunar.solarMonth;
        // January, and February before the spring term day (term index 2), count toward the
        // previous year. For example, March 2000 gives (100+36)%60 = 16, while January 2000 gives
        // 15.
        int ganZhiYear = (solarMonth >= 1 && (solarMonth != 1 || lunar.solarDay >= springTermDay) ? lunar.solarYear - 1900 + 36 : lunar.solarYear - 1900 + 36 - 1) % 60;
        int monthTermDay = lunar.solarTermDay(lunar.solarYear, lunar.solarMonth * 2);
        // Uses +12 before this month's term and +13 on or after it; for example, March 2000 after
        // its term gives (1200+2+13)%60 = 15.
        int ganZhiMonth = (lunar.solarDay < monthTermDay ? (lunar.solarYear - 1900) * 12 + lunar.solarMonth + 12 : (lunar.solarYear - 1900) * 12 + lunar.solarMonth + 13) % 60;
        // The long sum is cast to int before % 60.
        int ganZhiDay = (int) (lunar.utcTime(lunar.solarYear, lunar.solarMonth, lunar.solarDay, 0, 0, 0) / 86400000L + 25567L + 10L) % 60;
        lunar.ganZhiYear = ganZhiYear;
        lunar.ganZhiMonth = ganZhiMonth;
        lunar.ganZhiDay = ganZhiDay;

        dayOfMonth = this.calendar.get(Calendar.DAY_OF_MONTH);
        int day = this.calendar.get(Calendar.DAY_OF_WEEK);
        isWeekend = day == Calendar.SUNDAY || day == Calendar.SATURDAY;

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        // Checks the full date, unlike Month.isToday, which checks only year and month.
        isToday = this.calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                this.calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                this.calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);

        String holiday = null;
        // Leap months never receive a lunar holiday.
        if(lunarCalendar.isLeapMonth)
            holiday = null;
        else
        {
            if(lunarCalendar.lunarMonth == 12 && lunarCalendar.lunarDay == lunarCalendar.lunarMonthDays)
                holiday = "除夕";
            else
            {
                for(LunarCalendar.Holiday h : lunarCalendar.lunarHolidays)
                {
                    if(h.month == lunarCalendar.lunarMonth && h.day == lunarCalendar.lunarDay)
                    {
                        holiday = h.name;
                        break;
                    }
                }
            }
        }

        String solarHoliday = null;
        for(LunarCalendar.Holiday h : lunarCalendar.solarHolidays)
        {
            // Calendar.MONTH is zero-based, so +1 aligns it with the one-based month the Holiday
            // entries are compared against.
            if(h.month == this.calendar.get(Calendar.MONTH) + 1 && h.day == this.calendar.get(Calendar.DAY_OF_MONTH))
            {
                solarHoliday = h.name;
                break;
            }
        }

        if(!TextUtils.isEmpty(holiday))
            solarHoliday = holiday;

        String solarTerm = null;
        // Each solar month has two terms, at indexes solarMonth*2 and solarMonth*2+1; for example,
        // March (2) checks terms 4 and 5.
        if(lunarCalendar.solarTermDay(lunarCalendar.solarYear, lunarCalendar.solarMonth * 2) == lunarCalendar.solarDay)
            solarTerm = LunarCalendar.SOLAR_TERMS[lunarCalendar.solarMonth * 2];
        else
        {
            if(lunarCalendar.solarTermDay(lunarCalendar.solarYear, lunarCalendar.solarMonth * 2 + 1) == lunarCalendar.solarDay)
                solarTerm = LunarCalendar.SOLAR_TERMS[lunarCalendar.solarMonth * 2 + 1];
        }

        if(TextUtils.isEmpty(solarHoliday))
        {
            if(!TextUtils.isEmpty(solarTerm))
                solarHoliday = solarTerm;
        }

        // On lunar day 1 the month name with the 月 suffix replaces the day name.
        label = lunarCalendar.lunarDay == 1 ? lunarCalendar.lunarMonthName() + "月" : lunarCalendar.lunarDayName();
        if(!TextUtils.isEmpty(solarHoliday))
            label = solarHoliday;

        // Also true when only a solar term filled solarHoliday, since that value is assigned
        // above.
        hasHoliday = !TextUtils.isEmpty(holiday) || !TextUtils.isEmpty(solarHoliday);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the moment is written; the lunar fields, label and isToday are recomputed when
        // read.
        dest.writeLong(calendar.getTimeInMillis());
    }

    public static final Creator<MonthDay> CREATOR = new Creator<MonthDay>()
    {
        @Override
        public MonthDay createFromParcel(Parcel in)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(in.readLong());
            return new MonthDay(calendar);
        }

        @Override
        public MonthDay[] newArray(int size)
        {
            return new MonthDay[size];
        }
    };
}
