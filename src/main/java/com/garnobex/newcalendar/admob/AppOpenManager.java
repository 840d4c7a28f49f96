package com.garnobex.newcalendar.admob;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegateImpl;

import b.n.g;
import b.n.j;
import b.n.r;
import b.n.s;

import c.b.b.a.a.l;
import c.b.b.a.a.t.a_2;
import c.b.b.a.b.j.d_2;
import c.b.b.a.c.b_2;
import c.b.b.a.e.a.bk2;
import c.b.b.a.e.a.jj2;
import c.b.b.a.e.a.km2;
import c.b.b.a.e.a.na;
import c.b.b.a.e.a.nm2;
import c.b.b.a.e.a.of2;
import c.b.b.a.e.a.qf2;
import c.b.b.a.e.a.qj2;
import c.b.b.a.e.a.sk2;
import c.b.b.a.e.a.wj2;
import c.b.b.a.e.a.zf2;

import calendar.app.common.ads.AppOpenShowCallback;

import com.google.android.gms.internal.ads.zzvp;
import com.google.android.gms.internal.ads.zzvu;
import com.garnobex.newcalendar.R;

import java.util.Date;

/**
 * Listens both to the process lifecycle, for ON_START through the adapter, and to each activity,
 * so it knows which activity to show the ad on when the app returns to the foreground.
 */
public class AppOpenManager implements j, Application.ActivityLifecycleCallbacks {

    public a_2 appOpenAd = null;
    public a_2.a_3 appOpenAdCallback;
    public Activity currentActivity;
    public final Application application;
    public long loadTime = 0; // Untuk mencatat waktu iklan di muat

    public AppOpenManager(Application application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        s.j.g_2.a(this); // Daftarkan ke siklus hidup aplikasi
    }

    // Mengatur listener untuk acara pemuatan iklan
    public void loadAd() {
        // While a fresh ad is held, no second request starts, so repeated calls do not stack
        // loads.
        if (isAdAvailable()) {
            return;
        }

        appOpenAdCallback = new a_2.a_3() {
            @Override
            public void b(a_2 appOpenAd) {
                // The ad and loadTime are set together, so the age check in isAdAvailable measures
                // from this load.
                AppOpenManager.this.appOpenAd = appOpenAd; // Menyimpan iklan
                loadTime = (new Date()).getTime(); // Pencatatan Waktu
            }

            // On failure appOpenAd is left unchanged, so isAdAvailable stays false and the next
            // ON_START loads again.
            @Override
            public void a(l loadAdError) {
                // Pemuatan iklan gagal; tidak dilakukan tindakan tambahan.
            }
        };

        nm2 request = new nm2();
        request.d.add("B3EEABB8EE11C2BE770B684D95219ECB");
        km2 adRequest = new km2(request);

        Application context = application;
        String adUnitId = context.getResources().getString(R.string.admob_unitid_appopen);
        a_2.a_3 loadCallback = appOpenAdCallback;
        AppCompatDelegateImpl.i.p(context, "Context cannot be null.");
        AppCompatDelegateImpl.i.p(adUnitId, "adUnitId cannot be null.");
        na adapterCreator = new na();
        try {
            zzvp adSize = zzvp.d();
            qj2 clientApi = bk2.j.b;
            sk2 adLoader = (sk2) new wj2(clientApi, context, adSize, adUnitId, adapterCreator).b(context, false);
            adLoader.C4(new zzvu(1)); // Orientasi potret
            adLoader.U1(new of2(loadCallback));
            adLoader.b1(jj2.a(context, adRequest));
        } catch (RemoteException e) {
            d_2.q2("#007 Could not call remote method.", e);
        }
    }

    // Metode untuk memilih apakah memuat iklan terlebih dahulu
    public boolean isAdAvailable() {
        // A loaded ad counts only for 4 hours, that is 4 * 60 * 60 * 1000 = 14,400,000 ms after
        // loadTime. An older ad is treated as absent, which triggers a new load.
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
        // Cleared on any destroy, so currentActivity can be null until the next start or resume.
        currentActivity = null;
    }

    /**
     * Static, so it is shared by every instance; onStart shows nothing while it is true.
     */
    public static boolean isShowingAd;

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @r(g.a_2.ON_START)
    public void onStart() {
        // Pilihan untuk menampilkan iklan ketika aplikasi dimulai
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");

            AppOpenShowCallback fullScreenContentCallback = new AppOpenShowCallback(this);
            a_2 ad = appOpenAd;
            Activity activity = currentActivity;
            zf2 shownAd = (zf2) ad;
            try {
                shownAd.a.w4(new b_2<>(activity), new qf2(fullScreenContentCallback));
            } catch (RemoteException e) {
                d_2.q2("#007 Could not call remote method.", e);
            }
        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            // The ad requested here is shown on a later ON_START, not this one.
            loadAd();
        }
        Log.d("AppOpenManager", "onStart");
    }

}
