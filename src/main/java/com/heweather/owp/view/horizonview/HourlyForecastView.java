/*
 * Draws the hourly strip in columns 50 dp wide, so the measured width grows with entryCount. Each
 * draw maps every temperature linearly from lowestTemp..highestTemp onto a band running from 28 dp
 * below the top to 64 dp above the bottom. It joins the points with a smooth path, writes the
 * temperature and hour in each column, and places one icon per run from iconChanges. Nothing is
 * drawn until entries and iconChanges are set.
 */
package com.heweather.owp.view.horizonview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garnobex.newcalendar.AppUtils;
import com.garnobex.newcalendar.R;

import app.model.forecast.ForecastWrapper;

import java.util.List;

/**
 * The hourly temperature curve, one column per entry: the temperature above its point on the
 * curve, the hour at the bottom, and one weather icon over each run of hours that share an icon.
 * The hourly loader fills entries, iconChanges, entryCount and the temperature range, then
 * invalidates.
 */
public class HourlyForecastView extends View {
    /** Entry count, shared by every instance; the width is sized for it. */
    public static int entryCount;
    /** Shown entries: date holds the time, text the integer temperature, temp the icon code plus d or n. */
    public List<ForecastWrapper.ForecastEntry> entries;
    /** Indexes where the icon changes, plus the last index. */
    public List<Integer> iconChanges;
    /**
     * These are the temperatures mapped to the bottom and the top of the curve band.
     */
    public int highestTemp, lowestTemp;

    /**
     * Used to turn every dp size below into pixels.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HourlyForecastView(Context context) {
        this(context, null);
    }

    public HourlyForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(getResources().getColor(R.color.colorAccent));
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(R.color.edit_hint_color));
    }

    /**
     * The loader sets the range before it sets entryCount, so the new width is measured on the
     * next layout pass, after entryCount is set.
     */
    public void setHighestTemp(int temp) {
        highestTemp = temp;
        requestLayout();
    }

    public void setLowestTemp(int temp) {
        lowestTemp = temp;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At 24 entries and density 3 the width is 24 * 50 * 3 = 3600 px. The height is 180 dp
        // unless the parent's spec fixes it.
        setMeasuredDimension((int) (entryCount * 50 * density), getDefaultSize((int) (180 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (entries == null || iconChanges == null || entries.isEmpty()) {
            return;
        }
        float column = 50 * density;
        float top = 28 * density;
        // The bottom 64 dp is left for the icon row and the hour labels.
        float bottom = getHeight() - 64 * density;
        float iconSize = 24 * density;
        Path curve = new Path();
        float previousX = 0, previousY = 0;
        for (int i = 0; i < entries.size(); i++) {
            ForecastWrapper.ForecastEntry entry = entries.get(i);
            // text must hold a plain integer, or parseInt throws.
            int temp = Integer.parseInt(entry.text);
            // Each point sits in its column's centre: entry 2 is at 2.5 columns. With lowest 20
            // and highest 30, a temperature of 25 lands halfway up the band.
            float x = column * i + column / 2;
            // The highest temperature sits at the top, the lowest at the bottom of the curve band.
            float y = bottom - (bottom - top) * (temp - lowestTemp) / (highestTemp - lowestTemp);
            if (i == 0) {
                curve.moveTo(x, y);
            } else {
                // Control points halfway between the columns keep the curve level at each point.
                curve.cubicTo(previousX + column / 2, previousY, x - column / 2, y, x, y);
            }
            previousX = x;
            previousY = y;
            // The temperature sits 8 dp above its point, with a small dot drawn on the point.
            canvas.drawText(temp + "\u00b0", x, y - 8 * density, textPaint);
            canvas.drawCircle(x, y, 3 * density, textPaint);
            // "2026-12-16T20:00+08:00" gives "20:00".
            String time = entry.date;
            canvas.drawText(time.substring(time.length() - 11, time.length() - 6), x, getHeight() - 8 * density, textPaint);
        }
        // The path is stroked once, after all points are known, using linePaint's accent colour.
        canvas.drawPath(curve, linePaint);
        // One icon in the middle of each run of columns, from the run's first entry. The last run
        // ends with the last entry, which iconChanges lists as its final index.
        for (int m = 0; m < Math.max(iconChanges.size() - 1, 1); m++) {
            // With iconChanges [0, 5, 23] and 24 entries, the loop runs for m = 0 and 1. Run 0
            // spans 0..5 and is centred at 2.5 columns. Run 1 spans 5..24, using entries.size(),
            // and is centred at 14.5 columns.
            int first = iconChanges.get(m);
            int end = m + 2 < iconChanges.size() ? iconChanges.get(m + 1) : entries.size();
            String code = entries.get(first).temp;
            // Drops the trailing d or n. That letter then picks the day or night icon set.
            String plain = code.substring(0, code.length() - 1);
            Drawable icon = getResources().getDrawable(code.endsWith("d") ? AppUtils.dayIcon(plain) : AppUtils.nightIcon(plain), null);
            float x = column * (first + end) / 2;
            // Icons sit in a row 32 dp above the bottom, between the curve band and the hour
            // labels.
            float y = getHeight() - 32 * density - iconSize;
            icon.setBounds((int) (x - iconSize / 2), (int) y, (int) (x + iconSize / 2), (int) (y + iconSize));
            icon.draw(canvas);
        }
    }
}
