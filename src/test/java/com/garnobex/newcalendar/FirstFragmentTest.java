/*
 * Drives the calendar tab of MainActivity under Robolectric. It finds FirstFragment as the primary
 * navigation fragment of the nav host, taps LunarView cells with synthetic touch events and sets
 * dates through the DatePickerDialog callback. Every pick is checked three ways: the date text,
 * the viewModel selection and the pager page. Months are 0-based as in Calendar, while the date
 * text shows them 1-based.
 */
package com.garnobex.newcalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garnobex.newcalendar.lunar.LunarView;
import com.garnobex.newcalendar.lunar.Month;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The calendar tab: picks from the grid, the picker and the month buttons, and recreation. */
@RunWith(RobolectricTestRunner.class)
public class FirstFragmentTest {
    /**
     * Each test instance builds its own activity, already taken through setup.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    private FirstFragment fragment() {
        // Idling runs pending fragment transactions, so the navigation fragment exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (FirstFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Taps the cell at index of the shown page, as a finger would. */
    private void tap(LunarView view, int index, int weekCount) {
        // The horizontal centre of column index % 7; with a width of 700, index 16 gives column 2
        // and x = 250.
        float x = (index % 7 + 0.5f) * view.getWidth() / 7;
        // Row index / 7 plus one, scaled by height / (weekCount + 0.5); index 16 with 5 weeks and
        // a height of 550 gives 3 * 550 / 5.5 = 300.
        float y = (index / 7 + 1) * view.getHeight() / (weekCount + 0.5f);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make a tap, and idling afterwards lets
        // the click handling run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private void assertPicked(FirstFragment f, String date, int y, int m, int d) {
        assertEquals(date, text(f.dateText));
        // Packs year, month and day into one number, so a single comparison covers all three;
        // 2026, 11, 16 becomes 20261116.
        assertEquals(y * 10000 + m * 100 + d, f.viewModel.selectYear * 10000 + f.viewModel.selectMonth * 100 + f.viewModel.selectDay);
        // Pages start at January 1910; December 2026 is (2026 - 1910) * 12 + 11 = 1403.
        assertEquals((y - 1910) * 12 + m, f.lunarView.getCurrentItem());
    }

    @Test
    public void tappedDayFillsDateAndAlmanac() {
        FirstFragment f = fragment();
        // Month 11 is December; the test first moves to that page so the tap lands on it.
        f.lunarView.selectDate(2026, 11, 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // A Month built with the same arguments gives the cell index and week count for the tap.
        Month december = new Month(2026, 11, 1);
        tap(f.lunarView, december.indexOfDay(16), december.weekCount);

        assertPicked(f, "2026年12月16日", 2026, 11, 16);
        assertEquals("丙午年 庚子月 甲子日", text(f.dayBaziText));
        assertEquals("海中金", text(f.fiveElementsText));
        assertEquals("箕宿 吉", text(f.twentyEightStarText));
        assertEquals("金匮(黄道)", text(f.tianshenText));
        assertEquals("沐浴", text(f.wangText));
        // Solar.fromYmd takes a 1-based month, so 12 here is the same December.
        Lunar lunar = Solar.fromYmd(2026, 12, 16).getLunar();
        assertEquals(String.join(" ", lunar.getDayYi()), text(f.yiText));
        assertEquals(String.join(" ", lunar.getDayXiongSha()), text(f.xiongshaText));
        assertEquals("冲" + lunar.getDayChongDesc() + " 煞" + lunar.getDaySha(), text(f.chongshaText));
        assertEquals(lunar.getDayPositionCaiDesc(), text(f.caishenText));

        // The last cell of December 2026 is 2027-01-02 of the next page.
        tap(f.lunarView, december.weekCount * 7 - 1, december.weekCount);
        assertPicked(f, "2027年1月2日", 2027, 0, 2);
    }

    @Test
    public void pickerTodayAndMonthButtonsMoveSelection() {
        FirstFragment f = fragment();
        f.dateText.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calls the picker's listener directly; month 1 is February.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2030, 1, 28);
        shadowOf(Looper.getMainLooper()).idle();
        assertPicked(f, "2030年2月28日", 2030, 1, 28);

        // Moving to the next month selects its first day.
        f.nextMonthButton.performClick();
        assertPicked(f, "2030年3月1日", 2030, 2, 1);
        f.prevMonthButton.performClick();
        // Two steps back from March 1 lands on January 1.
        f.prevMonthButton.performClick();
        assertPicked(f, "2030年1月1日", 2030, 0, 1);

        // The neutral button of the picker dialog selects today's date.
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar today = Calendar.getInstance();
        int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH), d = today.get(Calendar.DAY_OF_MONTH);
        assertPicked(f, y + "年" + (m + 1) + "月" + d + "日", y, m, d);
    }

    private static String notice() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void yearsOutsideRangeShowNotice() {
        FirstFragment f = fragment();
        f.dateText.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 1905 is before the first allowed year, so a notice is shown.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 1905, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("年份必须在1910-2040之间！", notice());

        // January 1910 is the first page, so the previous-month button shows the notice and the
        // selection stays on the 15th.
        f.lunarView.selectDate(1910, 0, 15, false);
        f.prevMonthButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("年份必须在1910-2040之间！", notice());
        assertPicked(f, "1910年1月15日", 1910, 0, 15);
    }

    @Test
    public void selectionSurvivesRecreation() {
        fragment().lunarView.selectDate(2031, 5, 20, false);
        // Recreating the activity rebuilds the fragment, so f is fetched again afterwards.
        controller.recreate();
        FirstFragment f = fragment();
        assertPicked(f, "2031年6月20日", 2031, 5, 20);
        assertEquals(Solar.fromYmd(2031, 6, 20).getLunar().getDayNaYin(), text(f.fiveElementsText));

        // Leaving the tab and opening it again from the menu keeps the pick and the month buttons.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.SecondFragment));
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.FirstFragment));
        f = fragment();
        assertPicked(f, "2031年6月20日", 2031, 5, 20);
        f.nextMonthButton.performClick();
        assertPicked(f, "2031年7月1日", 2031, 6, 1);
    }
}
