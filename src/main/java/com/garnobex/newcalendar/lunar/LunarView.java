package com.garnobex.newcalendar.lunar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** SKELETON: the swipeable month grid. */
public class LunarView extends FrameLayout {
    public MonthAdapter monthAdapter = new MonthAdapter();
    public OnDatePickListener listener;

    public LunarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnDatePickListener {
        void onDatePick(LunarView view, MonthDay monthDay);
    }

    public void setOnDatePickListener(OnDatePickListener listener) {
        this.listener = listener;
    }

    public void selectDate(int year, int month, int day, boolean smooth) {
    }

    public void selectDay(int position, int day) {
    }

    public static class MonthAdapter {
        public int getTodayPosition() {
            return 0;
        }
    }
}
