/*
 * Drives AppOpenManager through foreground cycles with the AppOpenAd stub. The first ON_START only
 * loads an ad and the next one shows it. Dismissal loads a replacement, and an ad older than the
 * age limit is replaced instead of shown. A separate LifecycleRegistry fires ON_START on demand.
 * The main looper is idled wherever the stub posts its load callback.
 */
package com.garnobex.newcalendar.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.garnobex.newcalendar.MainActivity;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    @Test
    public void onStartLoadsThenShowsAndDismissLoadsTheNext() {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Taken first so the next check proves the constructor added exactly one observer to the
        // process lifecycle.
        int observers = process.getObserverCount();
        AppOpenManager manager = new AppOpenManager(RuntimeEnvironment.getApplication());
        assertEquals(observers + 1, process.getObserverCount());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the activity is set up, the manager holds it as the activity to show ads on.
        assertEquals(activity, manager.currentActivity);

        // The app coming to the foreground, as the process lifecycle reports it, through the
        // generated adapter.
        LifecycleRegistry foreground = new LifecycleRegistry(activity);
        foreground.addObserver(manager);
        foreground.setCurrentState(Lifecycle.State.STARTED);
        // The stub delivers its load on the main looper, so the ad is held only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // The first ON_START had no ad: it requested one, which is now held but not shown.
        AppOpenAd first = manager.appOpenAd;
        assertNotNull(first);
        assertNull(first.dialog);

        foreground.setCurrentState(Lifecycle.State.CREATED);
        // Dropping to CREATED and back to STARTED fires a second ON_START, which now finds an ad
        // to show. The stub opens its dialog synchronously, so no idle is needed.
        foreground.setCurrentState(Lifecycle.State.STARTED);
        assertTrue(first.dialog.isShowing());
        assertTrue(AppOpenManager.isShowingAd);

        first.dialog.dismiss();
        // The idle runs the reload that the dismissal started.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppOpenManager.isShowingAd);
        assertNotNull(manager.appOpenAd);
        assertNotSame(first, manager.appOpenAd);

        // An ad loaded more than four hours ago is not shown; a fresh one is requested instead.
        AppOpenAd stale = manager.appOpenAd;
        // Moves the load time back by 5 hours (18,000,000 ms), past the four-hour limit.
        manager.loadTime -= 5L * 60 * 60 * 1000;
        foreground.setCurrentState(Lifecycle.State.CREATED);
        foreground.setCurrentState(Lifecycle.State.STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        // A null dialog proves show was never called on the stale ad.
        assertNull(stale.dialog);
        assertFalse(AppOpenManager.isShowingAd);
        assertNotSame(stale, manager.appOpenAd);
    }
}
