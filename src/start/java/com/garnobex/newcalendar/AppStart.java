/*
 * Starts the app under Robolectric against a local WeatherServer. The OkHttp client is swapped so
 * weather requests go through that server's interceptor. The run grants location and feeds a GPS
 * fix, then walks the calendar, weather, bazi and about screens. System properties drive the
 * choices, and each screen's visible text is printed before it is drawn. Finally it backgrounds
 * and resumes the activity to capture the app-open dialog, then stops the server. Screens wait on
 * the main looper through idle and await, and the weather screen waits until the loading view is
 * gone.
 */
package com.garnobex.newcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import app.weather.WeatherClient;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import weather.replacement.WeatherServer;

/**
 * The start: MainActivity in its host (Robolectric), with the weather replacement running and a
 * GPS fix on the device. It opens each tab through the menu, does what the user asked with
 * -Ddate, -Dcity, -Dhour and -Dgender, prints each screen's visible text and draws it to
 * target/screens/. Run by tools/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    MainActivity activity;

    @Test
    public void start() throws Exception {
        WeatherServer server = WeatherServer.start();
        // The client is replaced before the activity exists, so every weather request goes through
        // the interceptor.
        WeatherClient.httpClient = new OkHttpClient.Builder().addInterceptor(WeatherServer.redirectTo(server.port())).build();
        System.out.println("Weather replacement on 127.0.0.1:" + server.port());
        // Permissions and providers must be set before the activity starts asking for location.
        device();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        String date = System.getProperty("date");
        if (date != null) {
            activity.findViewById(R.id.home_text_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            String[] ymd = date.split("-");
            // The picker's month is zero-based, so -Ddate=2024-03-05 gives updateDate(2024, 2, 5).
            picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        screen("calendar");

        open(R.id.SecondFragment);
        // The fix comes after the tab opens, and defaults to the "lon,lat" pair shown when -Dgps
        // is absent.
        fix(System.getProperty("gps", "116.40,39.90"));
        String city = System.getProperty("city");
        if (city != null) {
            SecondFragment weather = (SecondFragment) fragment();
            weather.cityText.performClick();
            View popup = weather.cityPopup.getContentView();
            ((EditText) popup.findViewById(R.id.city_search)).setText(city);
            RecyclerView list = popup.findViewById(R.id.city_list);
            // Lookups come back asynchronously, so the search waits for at least one laid-out row.
            await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
            // Tapping the first result hands the city to CitySearchAdapter.
            list.getChildAt(0).performClick();
        }
        // The hourly result is what hides the loading view, so this waits for it.
        await(() -> ((SecondFragment) fragment()).loadingView.getVisibility() == View.GONE);
        screen("weather");

        open(R.id.ThirdFragment);
        View third = fragment().getView();
        ((Spinner) third.findViewById(R.id.spinner_hours)).setSelection(Integer.parseInt(System.getProperty("hour", "0")));
        idle();
        String gender = System.getProperty("gender");
        if (gender != null) {
            // "1" picks male, and any other value picks female.
            third.findViewById("1".equals(gender) ? R.id.radio_gender_male : R.id.radio_gender_female).performClick();
        }
        idle();
        screen("bazi");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        idle();
        screen("about", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Dismissed through the activity's field, so later dialogs come out on top.
        activity.aboutDialog.dismiss();

        // Leaving the app and coming back shows the app-open ad requested at the first start.
        controller.pause().stop();
        // Two idle seconds pass in the background before returning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.start().resume();
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        screen("appopen", ad.getWindow().getDecorView());
        ad.dismiss();
        idle();
        server.stop();
    }

    /** The device's part: the lifecycle library's provider, location permission and providers on. */
    static void device() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        // Both providers are enabled so whichever provider the app asks for reports as available.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The device's part: a position fix at "lon,lat". */
    static void fix(String lonLat) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(Double.parseDouble(lonLat.split(",")[0]));
        fix.setLatitude(Double.parseDouble(lonLat.split(",")[1]));
        // A current timestamp keeps the fix from looking stale.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    Fragment fragment() {
        // The visible tab is the navigation host's primary child fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    void open(int id) {
        // Tabs open through the same options-menu handler the toolbar uses.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s. It returns even if the condition never
        // holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
    }

    void screen(String name) throws Exception {
        screen(name, activity.getWindow().getDecorView());
    }

    static void screen(String name, View decor) throws Exception {
        // The 100 ms idle lets posted layout and drawing settle before reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("== " + name + " ==");
        print(decor);
        // The text is printed in every mode, but pixels only in native graphics mode.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("(no PNG: drawing needs Robolectric's native graphics, Linux x86_64 only)");
            return;
        }
        // Sized from the decor's laid-out size, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens/ on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(drawn to " + file + ")");
    }

    /** Every shown text, in layout order. */
    static void print(View view) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces, so each view prints on one line.
            System.out.println(((TextView) view).getText().toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
