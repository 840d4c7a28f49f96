package com.garnobex.newcalendar.admob;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import org.robolectric.RuntimeEnvironment;

import com.garnobex.newcalendar.MainActivity;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    static void background(ActivityController<MainActivity> controller) {
        controller.pause().stop();
        // The process lifecycle reports ON_STOP only after a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void onStartLoadsThenShowsAndDismissLoadsTheNext() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        AppOpenManager manager = new AppOpenManager(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The first ON_START had no ad: it requested one, which is now held but not shown.
        AppOpenAd first = manager.appOpenAd;
        assertNotNull(first);
        assertNull(first.dialog);

        background(controller);
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.dialog.isShowing());
        assertTrue(AppOpenManager.isShowingAd);

        first.dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppOpenManager.isShowingAd);
        assertNotNull(manager.appOpenAd);
        assertNotSame(first, manager.appOpenAd);

        // An ad loaded more than four hours ago is not shown; a fresh one is requested instead.
        AppOpenAd stale = manager.appOpenAd;
        manager.loadTime -= 5L * 60 * 60 * 1000;
        manager.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stale.dialog);
        assertFalse(AppOpenManager.isShowingAd);
        assertNotSame(stale, manager.appOpenAd);
    }
}
