/*
 * Drives MainActivity from the calendar tab to the eight-characters tab. It checks the chart views
 * against the same date computed directly with cn.6tail's Solar, Lunar and EightChar classes. The
 * picked day carries over from LunarView to the tab. The tab waits for both an hour and a gender
 * before it shows the chart group. Switching gender afterwards rewrites the luck columns in place.
 */
package com.garnobex.newcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnobex.newcalendar.lunar.LunarView;
import com.google.android.gms.ads.AdView;
import com.nlf.calendar.EightChar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.eightchar.DaYun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** A day picked on the calendar, then an hour and a gender chosen on the eight-characters tab. */
@RunWith(RobolectricTestRunner.class)
public class ThirdFragmentTest {

    /**
     * Reads a TextView's text by id; it throws ClassCastException if the view at that id is not a
     * TextView.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void hourAndGenderFillTheChartOfThePickedDay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LunarView) activity.findViewById(R.id.main_lunar_view)).selectDate(2001, 1, 3, false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ThirdFragment));
        // The idle lets the tab switch run before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // selectDate(2001, 1, 3, …) above takes a zero-based month, which is why month 1 shows
        // here as 2月.
        assertEquals("2001年2月3日 农历正月十一[庚辰年]", text(activity, R.id.date));
        // The AdView stub only records the request, so a non-null lastRequest shows the tab asked
        // for a banner.
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).lastRequest);

        // A gender alone, with the hour prompt still chosen, leaves the chart hidden.
        View group = activity.findViewById(R.id.fragment3_group);
        activity.findViewById(R.id.radio_gender_female).performClick();
        assertEquals(View.INVISIBLE, group.getVisibility());
        Spinner hours = activity.findViewById(R.id.spinner_hours);
        // Calls the spinner's listener directly with position 12 instead of selecting it. The
        // checks below compare the result with a chart for 22:00.
        hours.getOnItemSelectedListener().onItemSelected(hours, null, 12, 12);
        assertEquals(View.VISIBLE, group.getVisibility());

        // 22:00 on a 丁 day, before 立春: checked against cn.6tail.
        EightChar chart = Solar.fromYmdHms(2001, 2, 3, 22, 0, 0).getLunar().getEightChar();
        // Each pillar shows its stem over its branch, joined by a newline: 庚 over 辰 for the year.
        assertEquals("庚\n辰", text(activity, R.id.fragment3_cyclicalyear));
        assertEquals("辛\n亥", text(activity, R.id.fragment3_cyclicalhour));
        assertEquals(chart.getTimeShiShenGan(), text(activity, R.id.fragment3_cyclicalhour_gan10));
        assertEquals(chart.getDayDiShi(), text(activity, R.id.fragment3_cyclicalday_wang));
        assertEquals(chart.getTimeNaYin(), text(activity, R.id.fragment3_cyclicalhour_na));
        assertEquals(chart.getTaiYuan() + "\n" + chart.getTaiYuanNaYin(), text(activity, R.id.fragment3_taiyuan));
        assertEquals("坤造：", text(activity, R.id.fragment3_cyclicalgender));
        // getYun(0) backs the female chart and getYun(1) the male one, matching 坤造 and 乾造.
        DaYun[] female = chart.getYun(0).getDaYun();
        assertEquals(female[1].getGanZhi(), text(activity, R.id.fragment3_yun1_ganzhi));
        assertEquals(String.valueOf(female[8].getStartYear()), text(activity, R.id.fragment3_yun8_nian));

        // The male chart runs its luck the other way.
        activity.findViewById(R.id.radio_gender_male).performClick();
        DaYun[] male = chart.getYun(1).getDaYun();
        assertEquals("乾造：", text(activity, R.id.fragment3_cyclicalgender));
        assertEquals(male[1].getGanZhi(), text(activity, R.id.fragment3_yun1_ganzhi));
        assertEquals(String.valueOf(male[1].getStartAge()), text(activity, R.id.fragment3_yun1_xusui));
        // The liu-nian cell holds several lines; only the first is compared, against the first
        // year of that luck period.
        assertEquals(male[1].getLiuNian()[0].getGanZhi(), text(activity, R.id.fragment3_yun1_liunian).split("\n")[0]);
    }
}
