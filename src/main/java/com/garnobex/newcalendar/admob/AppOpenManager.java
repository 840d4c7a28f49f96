/*
 * Keeps one app-open ad cached and shows it when the whole process comes back to the foreground.
 * The constructor registers the instance for per-activity callbacks, which track the activity most
 * recently started or resumed. It also registers it as an observer of the process lifecycle, whose
 * ON_START event runs onStart. onStart shows the cached ad on the tracked activity when an ad is
 * fresh and no ad is marked as showing; otherwise it requests a load. The load callback stores the
 * ad and its load timestamp, which isAdAvailable checks against a four-hour limit.
 */
package com.garnobex.newcalendar.admob;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import calendar.app.common.ads.AppOpenShowCallback;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.garnobex.newcalendar.R;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    public AppOpenAd appOpenAd = null;
    public AppOpenAd.AppOpenAdLoadCallback appOpenAdCallback;
    public Activity currentActivity;
    public final Application application;
    /**
     * Milliseconds since the epoch; stays 0 until the first successful load.
     */
    public long loadTime = 0; // Untuk mencatat waktu iklan di muat

    public AppOpenManager(Application application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this); // Daftarkan ke siklus hidup aplikasi
    }

    // Mengatur listener untuk acara pemuatan iklan
    public void loadAd() {
        // Skips a request while a fresh ad is cached; an ad older than four hours falls through
        // and is replaced by the new load.
        if (isAdAvailable()) {
            return;
        }

        appOpenAdCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
                // The qualified field name is needed because the callback parameter shadows the
                // field.
                AppOpenManager.this.appOpenAd = appOpenAd; // Menyimpan iklan
                loadTime = (new Date()).getTime(); // Pencatatan Waktu
            }

            // On failure appOpenAd keeps its previous value, so a stale ad stays unavailable and
            // the next foreground start requests again.
            @Override
            public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                // Pemuatan iklan gagal; tidak dilakukan tindakan tambahan.
            }
        };

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();

        String adUnitId = application.getResources().getString(R.string.admob_unitid_appopen);
        AppOpenAd.load(application, adUnitId, adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, appOpenAdCallback); // Orientasi potret
    }

    // Metode untuk memilih apakah memuat iklan terlebih dahulu
    public boolean isAdAvailable() {
        // The limit is 4*60*60*1000 = 14,400,000 ms, with the L suffix keeping the product in
        // long. An ad loaded at time t is available up to t+14,399,999 and unavailable from
        // t+14,400,000.
        return appOpenAd != null && (new Date()).getTime() - loadTime < (4L * 60 * 60 * 1000);
    }

    // Metode untuk pengambilan dan pemilihan aktivitas yang ditampilkan saat ini
    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared for whichever activity is destroyed, not only the tracked one.
        currentActivity = null;
    }

    /**
     * Static, so the flag is shared by every instance; onStart skips showing while it is true.
     */
    public static boolean isShowingAd;

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Pilihan untuk menampilkan iklan ketika aplikasi dimulai
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");

            AppOpenShowCallback fullScreenContentCallback = new AppOpenShowCallback(this);
            // Shown on the activity last reported started or resumed by the callbacks above.
            appOpenAd.show(currentActivity, fullScreenContentCallback);
        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            // When an ad is fresh but one is already showing, loadAd returns at its first check,
            // so no duplicate request is made.
            loadAd();
        }
        Log.d("AppOpenManager", "onStart");
    }

}
