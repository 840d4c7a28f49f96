/*
 * Each test builds MonthDay cells through check(), which also compares the lunar date and gan-zhi
 * indices with cn.6tail. It then asserts the label on days with a special rule: the first day of a
 * leap month, the eve of a 29-day twelfth month, solar-term days and the day after one, and the
 * year name changing at 立春 before the lunar new year.
 */
package com.garnobex.newcalendar.lunar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.LunarUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MonthDay's solar-to-lunar conversion, labels and gan-zhi indices, checked against cn.6tail. */
@RunWith(RobolectricTestRunner.class)
public class MonthDayTest
{
    /**
     * Builds the cell for y-m-d (m one-based) at noon, so an hour of offset between the local
     * zone now and in 1900 cannot shift the day count, and checks the lunar date and the year,
     * month and day gan-zhi against cn.6tail.
     */
    private static MonthDay check(int y, int m, int d)
    {
        Calendar c = Calendar.getInstance();
        // clear() drops the fields getInstance filled from the current time, including
        // milliseconds, so only the fields set next count.
        c.clear();
        // Calendar months are zero-based, so check(2023, 3, 22) sets month 2, March.
        c.set(y, m - 1, d, 12, 0, 0);
        MonthDay md = new MonthDay(c);
        Lunar l = Solar.fromYmd(y, m, d).getLunar();
        String at = y + "-" + m + "-" + d + ": ";
        assertEquals(at + "lunar year", l.getYear(), md.lunarCalendar.lunarYear);
        // cn.6tail marks a leap month with a negative number, −2 for a leap second month. So the
        // month is compared by absolute value and the leap flag by sign.
        assertEquals(at + "lunar month", Math.abs(l.getMonth()), md.lunarCalendar.lunarMonth);
        assertEquals(at + "leap", l.getMonth() < 0, md.lunarCalendar.isLeapMonth);
        assertEquals(at + "lunar day", l.getDay(), md.lunarCalendar.lunarDay);
        // Built after MonthDay, whose LunarCalendar has cn.6tail fill in its name tables.
        List<String> jiaZi = Arrays.asList(LunarUtil.JIA_ZI);
        assertEquals(at + "year name", l.getYearInGanZhiByLiChun(), md.lunarCalendar.getYearName());
        // Gan-zhi are compared as indices into the 60-name JIA_ZI cycle. The year uses the
        // 立春-based name, so near new year it can differ from the lunar year.
        assertEquals(at + "year gan-zhi", jiaZi.indexOf(l.getYearInGanZhiByLiChun()), md.lunarCalendar.ganZhiYear);
        assertEquals(at + "month gan-zhi", jiaZi.indexOf(l.getMonthInGanZhi()), md.lunarCalendar.ganZhiMonth);
        assertEquals(at + "day gan-zhi", jiaZi.indexOf(l.getDayInGanZhi()), md.lunarCalendar.ganZhiDay);
        return md;
    }

    @Test
    public void leapMonthDays()
    {
        // Lunar 2023 has a leap second month, starting on 2023-03-22.
        MonthDay first = check(2023, 3, 22);
        assertTrue(first.lunarCalendar.isLeapMonth);
        assertEquals(2, first.lunarCalendar.lunarMonth);
        assertEquals(1, first.lunarCalendar.lunarDay);
        // The first day of a month is labelled with the month's name, here with the leap prefix.
        assertEquals("闰二月", first.label);

        MonthDay later = check(2023, 4, 2);
        assertTrue(later.lunarCalendar.isLeapMonth);
        assertEquals(12, later.lunarCalendar.lunarDay);
        // Later days of the same leap month show the day name: day 12 is 十二.
        assertEquals("十二", later.label);
    }

    @Test
    public void newYearsEveOnTwentyNinthDay()
    {
        // The twelfth month of lunar 2024 has 29 days, so its eve is the 29th, 2025-01-28.
        Lunar l = Solar.fromYmd(2025, 1, 28).getLunar();
        // The next day is day 1, proving the 28th of January is the last day of the twelfth month.
        assertEquals(1, l.next(1).getDay());
        MonthDay eve = check(2025, 1, 28);
        assertEquals(12, eve.lunarCalendar.lunarMonth);
        assertEquals(29, eve.lunarCalendar.lunarDay);
        assertEquals("除夕", eve.label);
        // The day before the eve keeps its ordinary day name.
        assertEquals("廿八", check(2025, 1, 27).label);
    }

    @Test
    public void solarTermDaysAreLabelled()
    {
        int[][] days = {{2024, 4, 4}, {2024, 12, 21}};
        String[] names = {"清明", "冬至"};
        for(int i = 0; i < days.length; i++)
        {
            int[] d = days[i];
            // The library first confirms the date is the named term, so a wrong date fails here
            // rather than on the label.
            assertEquals(names[i], Solar.fromYmd(d[0], d[1], d[2]).getLunar().getJieQi());
            assertEquals(names[i], check(d[0], d[1], d[2]).label);
        }
        // The day after 清明 shows its lunar day again.
        assertEquals("廿七", check(2024, 4, 5).label);
    }

    @Test
    public void ganZhiYearChangesAtLiChun()
    {
        // 立春 falls on 2024-02-04, the lunar new year on 2024-02-10.
        assertEquals("立春", Solar.fromYmd(2024, 2, 4).getLunar().getJieQi());
        assertEquals("癸卯", check(2023, 12, 31).lunarCalendar.getYearName());
        assertEquals("癸卯", check(2024, 1, 1).lunarCalendar.getYearName());
        // The lunar new year is still a week away, but the year name already changes at 立春:
        // 2024-02-03 is 癸卯 and 2024-02-04 is 甲辰.
        assertEquals("癸卯", check(2024, 2, 3).lunarCalendar.getYearName());
        assertEquals("甲辰", check(2024, 2, 4).lunarCalendar.getYearName());
        MonthDay newYear = check(2024, 2, 10);
        assertEquals("甲辰", newYear.lunarCalendar.getYearName());
        // Lunar new year's day is labelled 春节 instead of its month or day name.
        assertEquals("春节", newYear.label);
    }
}
