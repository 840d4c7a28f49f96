/*
 * Starts MainActivity under Robolectric and checks the toolbar, the navigation between tabs
 * through the options menu, the about dialog and the banner, which only tall screens show. The
 * start and open helpers idle the main looper so that navigation and fragment transactions have
 * finished before anything is read.
 */
package com.garnobex.newcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the activity, takes it through setup, and idles so that the first navigation has
     * completed.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The menu item must be handled; the helper returns the destination the nav controller lands
     * on.
     */
    static int open(MainActivity activity, int id) {
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(id)));
        shadowOf(Looper.getMainLooper()).idle();
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void startsWithToolbarAndCalendarTab() {
        MainActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        // initialized is a flag of MobileAds that has to be set once startup has finished.
        assertTrue(MobileAds.initialized);
        assertEquals(R.id.FirstFragment, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertNotNull(activity.findViewById(R.id.main_lunar_view));
        // The default screen is under 2040 px high, so the banner is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // The toolbar menu has four items.
        assertEquals(4, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
    }

    @Test
    public void menuMovesBetweenTabsAndOpensAbout() {
        MainActivity activity = start();
        assertEquals(R.id.ThirdFragment, open(activity, R.id.ThirdFragment));
        assertEquals(R.id.FirstFragment, open(activity, R.id.FirstFragment));
        // Each tab pops back to the start destination first, so back leads to the calendar.
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        open(activity, R.id.ThirdFragment);
        // Back from a tab leads straight to the calendar tab.
        assertTrue(nav.popBackStack());
        assertEquals(R.id.FirstFragment, nav.getCurrentDestination().getId());

        // The about item returns false but still shows the dialog, which is kept in aboutDialog.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.aboutDialog, dialog);
        assertNotNull(dialog.findViewById(R.id.about_text));
        // The positive button dismisses the dialog.
        activity.aboutDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-xxxhdpi")
    public void tallScreenRequestsBanner() {
        MainActivity activity = start();
        AdView adView = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        // lastRequest being set shows that an ad request was made.
        assertNotNull(adView.lastRequest);
    }
}
