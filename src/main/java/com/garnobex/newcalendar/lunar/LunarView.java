/*
 * Lays out months as ViewPager pages indexed by (year - MIN_YEAR) * 12 plus the zero-based month,
 * so page 0 is 1910-01 and page 1571 is 2040-12. Each page is a MonthView drawn from a Month that
 * is built fresh from its position. Every selection goes through selectDay, which stores the
 * MonthDay, moves the pager, redraws the pages the pager holds and calls the listener. Swipes,
 * taps, selectDate and state restore all end there. The selection is saved next to the pager's own
 * state in a Bundle.
 */
package com.garnobex.newcalendar.lunar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

/**
 * The swipeable month grid: one page per month from 1910-01 to 2040-12, each drawing its Month
 * Sunday first under a weekday header. One day is selected at a time; selecting it moves to its
 * page and tells the OnDatePickListener.
 */
public class LunarView extends ViewPager
{
    /**
     * MIN_YEAR and MAX_YEAR are both inclusive and fix the page count and the position arithmetic.
     */
    public static final int MIN_YEAR = 1910;
    public static final int MAX_YEAR = 2040;

    public final MonthAdapter monthAdapter = new MonthAdapter();
    /**
     * May stay null, in which case selections only redraw.
     */
    public OnDatePickListener listener;
    /** The selected day; null until the first pick. Saved with the view state. */
    public MonthDay selected;

    public LunarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The adapter is set at construction, so pages exist before any selection.
        setAdapter(monthAdapter);
        addOnPageChangeListener(new SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // A swipe to another month selects its first day, as the month buttons do. Moves
                // made by selectDay find their day already selected on the page.
                if(selected == null || positionOf(selected.calendar) != position)
                    selectDay(position, 1, false);
            }
        });
    }

    public interface OnDatePickListener
    {
        void onDatePick(LunarView view, MonthDay monthDay);
    }

    public void setOnDatePickListener(OnDatePickListener listener)
    {
        this.listener = listener;
    }

    /** Selects year-month-day, month zero-based, scrolling smoothly to its page if asked. */
    public void selectDate(int year, int month, int day, boolean smoothScroll)
    {
        // For example, 2024, 2, 5 gives (2024 - 1910) * 12 + 2 = 1370. The year must lie in
        // MIN_YEAR..MAX_YEAR and the month in 0..11 to land on a real page.
        selectDay((year - MIN_YEAR) * 12 + month, day, smoothScroll);
    }

    /** Selects the given day of month on the page at position. */
    public void selectDay(int position, int day)
    {
        selectDay(position, day, false);
    }

    void selectDay(int position, int day, boolean smoothScroll)
    {
        // A new Month is built from the position; no cached month is used.
        Month month = monthAdapter.getMonth(position);
        selected = month.getDay(month.indexOfDay(day));
        // selected is set before this call, because setCurrentItem fires onPageSelected. That
        // listener then finds the page already matching and keeps the chosen day instead of
        // resetting to day 1.
        setCurrentItem(position, smoothScroll);
        // The pager holds neighbouring pages too. Redrawing them all removes the ring from the
        // previously selected month.
        for(int i = 0; i < getChildCount(); i++)
            getChildAt(i).invalidate();
        if(listener != null)
            listener.onDatePick(this, selected);
    }

    static int positionOf(Calendar calendar)
    {
        // This is the inverse of getMonth: March 2024 (month 2) gives 1370.
        return (calendar.get(Calendar.YEAR) - MIN_YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        // The pager's own state and the selected day travel together, and onRestoreInstanceState
        // reads back the same two keys.
        Bundle state = new Bundle();
        state.putParcelable("pager", super.onSaveInstanceState());
        state.putParcelable("selected", selected);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // The cast holds only for state produced by onSaveInstanceState above.
        Bundle bundle = (Bundle) state;
        // The class loader lets the Bundle rebuild the MonthDay parcelable.
        bundle.setClassLoader(LunarView.class.getClassLoader());
        // Set before the pager restores its page, so onPageSelected keeps this day.
        selected = bundle.getParcelable("selected");
        super.onRestoreInstanceState(bundle.getParcelable("pager"));
        // Selected again so the listener fills its views for the restored day.
        if(selected != null)
            selectDay(positionOf(selected.calendar), selected.dayOfMonth, false);
    }

    public class MonthAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // 131 years of 12 months gives 1572 pages, positions 0 through 1571.
            return (MAX_YEAR - MIN_YEAR + 1) * 12;
        }

        public Month getMonth(int position)
        {
            // Position 1370 gives year 1910 + 114 = 2024, month 1370 % 12 = 2, day 1.
            return new Month(MIN_YEAR + position / 12, position % 12, 1);
        }

        public int getTodayPosition()
        {
            // Today's page, found by the same arithmetic as any selected day.
            return positionOf(Calendar.getInstance());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Each page gets a new view, added here and removed in destroyItem.
            MonthView view = new MonthView(container.getContext(), position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

    /** One month page. The header takes half a row height, the weekCount rows share the rest. */
    class MonthView extends View
    {
        final int position;
        final Month month;
        final GestureDetector detector;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MonthView(Context context, int position)
        {
            super(context);
            this.position = position;
            month = monthAdapter.getMonth(position);
            paint.setTextAlign(Paint.Align.CENTER);
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    // The header is half a row high. A 550 px view with 5 weeks has rows of 550 /
                    // 5.5 = 100 px.
                    float rowHeight = getHeight() / (month.weekCount + 0.5f);
                    // The half row shifts the band so each row's taps centre on its drawn line: y
                    // = 260 gives (int) (2.6 - 0.5) = row 2.
                    int row = (int) (e.getY() / rowHeight - 0.5f);
                    // On a 700 px wide view, x = 350 gives column (int) (350 * 7 / 700) = 3, so
                    // row 2 gives index 2 * 7 + 3 = 17.
                    int index = row * 7 + (int) (e.getX() * 7 / getWidth());
                    // Taps on the header, or past the last listed day, are ignored.
                    if(e.getY() < rowHeight / 2 || index >= month.days.size())
                        return false;
                    MonthDay day = month.getDay(index);
                    // Type 1 and 2 cells belong to the months before and after; a tap on one
                    // selects it on its own page, if that page exists.
                    int target = position + (day.type == 1 ? -1 : day.type == 2 ? 1 : 0);
                    // A grey cell on the first or last page has no page to move to, so the tap
                    // selects nothing.
                    if(target >= 0 && target < monthAdapter.getCount())
                        selectDay(target, day.dayOfMonth, true);
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Always returning true keeps the rest of the gesture coming to the detector, so
            // single taps are recognised.
            detector.onTouchEvent(event);
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // scaledDensity makes the sizes follow the user's font scale.
            float density = getResources().getDisplayMetrics().scaledDensity;
            float cellWidth = getWidth() / 7f;
            float rowHeight = getHeight() / (month.weekCount + 0.5f);
            paint.setTextSize(12 * density);
            for(int j = 0; j < 7; j++)
            {
                // Columns 0 and 6 are Sunday and Saturday, matching the header order.
                paint.setColor(j == 0 || j == 6 ? Color.parseColor("#E53935") : Color.DKGRAY);
                canvas.drawText("日一二三四五六".substring(j, j + 1), (j + 0.5f) * cellWidth, rowHeight * 0.35f, paint);
            }
            // Only the page of the selected month draws the ring.
            boolean selectedHere = selected != null && positionOf(selected.calendar) == position;
            for(int i = 0; i < month.days.size(); i++)
            {
                MonthDay day = month.days.get(i);
                // Index 17 gives column 3 and row 2, so x = 3.5 cells and y = 3 rows down, one row
                // below the half-row header band.
                float x = (i % 7 + 0.5f) * cellWidth;
                float y = (i / 7 + 1) * rowHeight;
                float radius = Math.min(cellWidth, rowHeight) * 0.45f;
                // Today's filled circle is drawn first, so the ring and the text land on top of
                // it.
                if(day.isToday)
                {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.parseColor("#B71C1C"));
                    canvas.drawCircle(x, y, radius, paint);
                }
                // The inMonth check keeps a grey neighbour-month cell with the same day number
                // from being ringed.
                if(selectedHere && day.inMonth && day.dayOfMonth == selected.dayOfMonth)
                {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2 * density);
                    paint.setColor(Color.parseColor("#FF8F00"));
                    canvas.drawCircle(x, y, radius, paint);
                }
                // Resets to fill after the ring's stroke style, so the text is drawn solid.
                paint.setStyle(Paint.Style.FILL);
                // Out-of-month days are grey, today is white on its circle, weekends are red.
                int dayColor = !day.inMonth ? Color.LTGRAY : day.isToday ? Color.WHITE : day.isWeekend ? Color.parseColor("#E53935") : Color.BLACK;
                paint.setColor(dayColor);
                paint.setTextSize(16 * density);
                canvas.drawText(String.valueOf(day.dayOfMonth), x, y, paint);
                // Holidays and solar terms show their label in the app's red.
                paint.setColor(!day.inMonth ? Color.LTGRAY : day.isToday ? Color.WHITE : day.hasHoliday ? Color.parseColor("#B71C1C") : Color.GRAY);
                paint.setTextSize(10 * density);
                // The label sits 12 scaled px below the day number.
                canvas.drawText(day.label, x, y + 12 * density, paint);
            }
        }
    }
}
