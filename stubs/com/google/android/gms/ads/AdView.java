/*
 * Stand-in for Google Mobile Ads (AdMob), which no registry serves: a plain placeholder with the
 * public names the app calls and nothing else. No network, no real ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Banner placeholder: a solid grey bar with the word "Ad" once a request is loaded. */
public class AdView extends View {
    public AdRequest lastRequest;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the real AdView, which throws if its ad size and ad unit ID are unset, this stub only
     * stores the request and redraws.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lastRequest == null) {
            return;
        }
        paint.setColor(Color.rgb(96, 125, 139));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
