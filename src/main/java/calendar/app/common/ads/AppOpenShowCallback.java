/*
 * Reacts to one showing of the manager's app-open ad by setting AppOpenManager's static
 * isShowingAd flag and, on dismissal, clearing the manager's appOpenAd field.
 */
package calendar.app.common.ads;

import com.garnobex.newcalendar.admob.AppOpenManager;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Follows one showing of the app-open ad: shown marks it as showing; dismissed drops the used ad
 * and loads the next one.
 */
public class AppOpenShowCallback extends FullScreenContentCallback {
    public final AppOpenManager manager;

    public AppOpenShowCallback(AppOpenManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        AppOpenManager.isShowingAd = true;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        manager.appOpenAd = null;
        // isShowingAd is static, so clearing it is seen through every AppOpenManager, not just
        // this manager.
        AppOpenManager.isShowingAd = false;
        manager.loadAd();
    }
}
