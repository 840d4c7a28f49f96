/*
 * Builds its tables once in the static block from cn.6tail: a packed month-size word for each
 * lunar year 1900..2100, the solar-term names in Gregorian order, and the lunar and solar holiday
 * lists. Instances share those tables. Each instance adds public date fields and helpers that
 * decode the packed words, look up solar-term days through a synchronized per-year cache, and name
 * the lunar month, day and year held in the fields.
 */
package calendar.app.common.lunar;

import com.nlf.calendar.I18n;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.LunarYear;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.LunarUtil;
import com.nlf.calendar.util.SolarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Lunar calendar data and names, all derived from the cn.6tail lunar library. MonthDay fills the
 * instance fields when it converts a solar date.
 */
public class LunarCalendar
{
    public static final int MIN_YEAR = 1900;
    public static final int MAX_YEAR = 2100;

    /**
     * One entry per lunar year 1900..2100 (index year - 1900): low 4 bits = leap month (0 = none),
     * bit (0x10000 >> m) = month m has 30 days, bit 0x10000 = the leap month has 30 days.
     */
    public static final int[] LUNAR_INFO = new int[MAX_YEAR - MIN_YEAR + 1];

    /** Solar-term names in Gregorian order: 0 = 小寒, 1 = 大寒, 2 = 立春, ..., 23 = 冬至. */
    public static final String[] SOLAR_TERMS = new String[24];

    private static final List<Holiday> LUNAR_HOLIDAYS;
    private static final List<Holiday> SOLAR_HOLIDAYS;

    /** Day of month of the 24 solar terms, per Gregorian year; filled on demand. */
    private static final Map<Integer, int[]> TERM_DAYS = new HashMap<>();

    static
    {
        // cn.6tail fills its name tables (LunarUtil.MONTH, FESTIVAL, ...) when I18n initializes.
        I18n.init();
        // Each year's months are folded into one int by the bit rules described on LUNAR_INFO.
        for(int y = MIN_YEAR; y <= MAX_YEAR; y++)
        {
            int info = 0;
            for(LunarMonth m : LunarYear.fromYear(y).getMonthsInYear())
            {
                // Lunar months have 29 or 30 days, so any count other than 30 is treated as a
                // small month.
                boolean big = m.getDayCount() == 30;
                if(m.isLeap())
                    info |= -m.getMonth() | (big ? 0x10000 : 0);
                else if(big)
                    info |= 0x10000 >> m.getMonth();
            }
            LUNAR_INFO[y - MIN_YEAR] = info;
        }
        // LunarUtil.JIE_QI starts with 冬至, then 小寒.
        for(int n = 0; n < 24; n++)
            SOLAR_TERMS[n] = LunarUtil.JIE_QI[(n + 1) % 24];

        List<Holiday> lunar = new ArrayList<>();
        for(String key : new String[]{"1-1", "1-15", "5-5", "7-7", "8-15", "9-9", "12-8"})
            lunar.add(holiday(key, LunarUtil.FESTIVAL.get(key)));
        // cn.6tail lists 中元节 among its other festivals (on 7-14); it is kept on 7-15 here.
        // It has no 小年 (12-23).
        lunar.add(new Holiday(7, 15, LunarUtil.OTHER_FESTIVAL.get("7-14").get(0)));
        lunar.add(new Holiday(12, 23, "小年"));
        LUNAR_HOLIDAYS = Collections.unmodifiableList(lunar);

        List<Holiday> solar = new ArrayList<>();
        for(String key : new String[]{"1-1", "2-14", "3-8", "3-12", "4-1", "5-1", "5-4", "6-1", "7-1", "8-1", "9-10", "10-1", "12-25"})
            solar.add(holiday(key, SolarUtil.FESTIVAL.get(key)));
        SOLAR_HOLIDAYS = Collections.unmodifiableList(solar);
    }

    private static Holiday holiday(String monthDay, String name)
    {
        // The key's form is not checked: a key without "-" or with non-digit parts throws.
        String[] md = monthDay.split("-");
        return new Holiday(Integer.parseInt(md[0]), Integer.parseInt(md[1]), name);
    }

    public static class Holiday
    {
        public final int month;
        public final int day;
        public final String name;

        public Holiday(int month, int day, String name)
        {
            this.month = month;
            this.day = day;
            this.name = name;
        }
    }

    /** Festivals by lunar month-day (除夕 is left to MonthDay) and by solar month-day, shared. */
    public final List<Holiday> lunarHolidays = LUNAR_HOLIDAYS;
    public final List<Holiday> solarHolidays = SOLAR_HOLIDAYS;

    public Calendar utcCalendar;
    public Calendar solarCalendar;
    public int lunarYear;
    public int lunarMonth;
    public int lunarDay;
    public int lunarMonthDays;
    public boolean isLeapMonth;
    public int solarYear;
    /** Zero-based. */
    public int solarMonth;
    public int solarDay;
    /** Sexagenary indices, 0 = 甲子. */
    public int ganZhiYear;
    public int ganZhiMonth;
    public int ganZhiDay;

    public LunarCalendar()
    {
    }

    private static int info(int y)
    {
        // Years outside 1900..2100 read as 0, which means no leap month and only small months.
        return y < MIN_YEAR || y > MAX_YEAR ? 0 : LUNAR_INFO[y - MIN_YEAR];
    }

    /** Days of the leap month of lunar year y, 0 if it has none. */
    public int leapMonthDays(int y)
    {
        int info = info(y);
        if((info & 0xf) == 0)
            return 0;
        // Bit 0x10000 gives the leap month's size; the low 4 bits only say which month it is.
        return (info & 0x10000) != 0 ? 30 : 29;
    }

    /** Total days of lunar year y, leap month included. */
    public int lunarYearDays(int y)
    {
        int info = info(y);
        int days = 12 * 29;
        // The loop tests 0x8000 down to 0x10, the twelve regular-month bits, and each set bit adds
        // one day to the 348 base; a year with seven 30-day months and no leap month has 348 + 7 =
        // 355 days.
        for(int bit = 0x8000; bit > 0x8; bit >>= 1)
            if((info & bit) != 0)
                days++;
        return days + leapMonthDays(y);
    }

    /** Day of month of solar term n (see SOLAR_TERMS) in Gregorian year y, China time. */
    public int solarTermDay(int y, int n)
    {
        int[] days;
        // Locked because all instances share TERM_DAYS, which is a plain HashMap; each year is
        // computed once and then reused.
        synchronized(TERM_DAYS)
        {
            days = TERM_DAYS.get(y);
            if(days == null)
            {
                // The julian days of lunar year y run 大雪 and 冬至 of year y - 1, then 小寒 of
                // year y onwards, so term n of Gregorian year y is at n + 2.
                List<Double> jd = LunarYear.fromYear(y).getJieQiJulianDays();
                days = new int[24];
                for(int i = 0; i < 24; i++)
                    days[i] = Solar.fromJulianDay(jd.get(i + 2)).getDay();
                TERM_DAYS.put(y, days);
            }
        }
        // An n outside 0..23 throws ArrayIndexOutOfBoundsException.
        return days[n];
    }

    /** Milliseconds of the UTC instant y-(m+1)-d h:mi:s, with m zero-based. */
    public long utcTime(int y, int m, int d, int h, int mi, int s)
    {
        // Made on first use and kept in the public field for later calls.
        if(utcCalendar == null)
            utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() resets every field, milliseconds included, before set, so nothing from an
        // earlier call carries over; utcTime(2000, 0, 1, 0, 0, 0) gives 946684800000.
        utcCalendar.clear();
        utcCalendar.set(y, m, d, h, mi, s);
        return utcCalendar.getTimeInMillis();
    }

    /** 正 ... 冬, 腊, with 闰 before a leap month; "" outside 1..12 (dates beyond lunar 1900..2100). */
    public String lunarMonthName()
    {
        // This check also catches the default 0 that lunarMonth holds before any conversion has
        // filled it.
        if(lunarMonth < 1 || lunarMonth > 12)
            return "";
        // LunarUtil.MONTH is indexed by the month number itself, 1 for 正.
        return (isLeapMonth ? "闰" : "") + LunarUtil.MONTH[lunarMonth];
    }

    /** 初一 ... 三十; "" outside 1..30. */
    public String lunarDayName()
    {
        return lunarDay < 1 || lunarDay > 30 ? "" : LunarUtil.DAY[lunarDay];
    }

    /** The gan-zhi name of ganZhiYear, such as 甲辰. */
    public String getYearName()
    {
        // ganZhiYear must lie in 0..59 or the array access throws.
        return LunarUtil.JIA_ZI[ganZhiYear];
    }
}
