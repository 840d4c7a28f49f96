/*
 * Robolectric tests of SecondFragment, the weather tab of MainActivity, run against a local
 * WeatherServer. setUp starts the server and points WeatherClient's shared static OkHttpClient at
 * its port through an interceptor. It also sets the language to Chinese, and only then builds the
 * activity, so the tab's first load already uses both. Each test seeds a city (stored history or a
 * simulated GPS fix), opens the tab with open(), polls with await until loaded() holds, and checks
 * the views, mostly through assertShown. Both open and await idle the main looper, so work posted
 * to it can reach the views.
 */
package com.garnobex.newcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.CitySearchAdapter;
import app.weather.GpsLocator;
import app.weather.WeatherClient;
import com.app.weather.bean.CityHistory;
import com.app.weather.bean.CityHistoryItem;
import com.app.weather.util.Settings;
import com.app.weather.util.Storage;
import com.heweather.owp.view.horizonview.HourlyForecastView;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import weather.replacement.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class SecondFragmentTest {
    /**
     * The Robolectric application, used for Storage reads and writes and for the location manager,
     * so the test sees the same ones the activity uses.
     */
    final Application context = RuntimeEnvironment.getApplication();
    WeatherServer server;
    MainActivity activity;

    @Before
    public void setUp() {
        server = WeatherServer.start();
        // WeatherClient.httpClient is static, so replacing it sends every request the app makes
        // through redirectTo, which aims it at this server's port. Each setUp replaces it again
        // for the new server.
        WeatherClient.httpClient = new OkHttpClient.Builder().addInterceptor(WeatherServer.redirectTo(server.port())).build();
        // Static like the client and set before the activity is built, since the assertions below
        // expect Chinese texts such as 空气质量 and 上海.
        Settings.language = "zh";
        // setup() runs the activity through create, start and resume, so the navigation host
        // exists before open() selects a tab.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Selects the weather tab as a menu tap would. It idles the main looper so the posted
     * navigation runs, then takes the first child fragment of the nav host.
     */
    SecondFragment open() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.SecondFragment));
        shadowOf(Looper.getMainLooper()).idle();
        return (SecondFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments().get(0);
    }

    /**
     * Polls the condition at most 200 times, idling the main looper and sleeping 50 ms each round,
     * about 10 s in all. The final assertTrue turns a timeout into a test failure rather than a
     * silent pass.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts the tab as loaded only when all four hold: the loading view is gone, the daily list
     * has an adapter, and both the air-quality and temperature texts are non-empty. A failed load
     * leaves the adapter null and the temperature empty, so it never counts.
     */
    static boolean loaded(SecondFragment f) {
        return f.loadingView.getVisibility() == View.GONE && f.dailyList.getAdapter() != null
                && f.airText.length() > 0 && f.nowTempText.length() > 0;
    }

    /**
     * Seeds the saved city list under the key "cityBean" with one entry. The tests expect the tab
     * to load this city when opened.
     */
    void storeCity(String id, String label) {
        CityHistoryItem item = new CityHistoryItem();
        item.cityKey = id;
        item.label = label;
        CityHistory history = new CityHistory();
        history.items = Collections.singletonList(item);
        Storage.write(context, "cityBean", history);
    }

    /** The hourly time zone tells which city the tab loaded. */
    static void assertShown(SecondFragment f, String offset) {
        // A full load means 24 hourly entries whose first date ends in the given zone offset and 7
        // daily rows. The temperature must read like "-3°" or "25°" and the air text like "空气质量
        // <number> <word>". Neither the progress bar nor the error may show.
        HourlyForecastView hourly = f.hourlyForecastView;
        assertEquals(24, hourly.entries.size());
        // The last recorded icon change is at index 23, the last of the 24 hours.
        assertEquals(23, (int) hourly.iconChanges.get(hourly.iconChanges.size() - 1));
        assertTrue(hourly.entries.get(0).date.endsWith(offset));
        assertEquals(7, f.dailyList.getAdapter().getItemCount());
        assertTrue(f.nowTempText.getText().toString().matches("-?\\d+°"));
        assertTrue(f.airText.getText().toString().matches("空气质量 \\d+ \\S+"));
        assertEquals(View.GONE, f.progressBar.getVisibility());
        assertEquals(View.GONE, f.errorText.getVisibility());
    }

    @Test
    public void tabShowsWeatherOfStoredCity() throws Exception {
        storeCity("101020100", "上海 - 上海");
        // Asks the server directly for Shanghai's current warnings, so the expected alarm
        // visibility follows whatever the server returns. It is VISIBLE when the body contains a
        // newline followed by W, otherwise GONE.
        String warning = new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.port()
                + "/v7/sdk/warning/now?location=101020100&lang=zh").build()).execute().body().string();
        int alarm = warning.contains("\nW") ? View.VISIBLE : View.GONE;
        SecondFragment f = open();
        // The alarm is waited for along with loaded(), so a warning that lands after the rest of
        // the data is still checked.
        await(() -> loaded(f) && f.alarmText.getVisibility() == alarm);
        assertEquals("上海", f.cityText.getText().toString());
        assertShown(f, "+08:00");

        // Wide enough for the 24 hours; each one draws its temperature and its time.
        HourlyForecastView hourly = f.hourlyForecastView;
        // 24 hours at 50 dp each, converted to pixels; at density 1.0 that is 1200 px, with 1 px
        // allowed for rounding.
        assertEquals(24 * 50 * context.getResources().getDisplayMetrics().density, hourly.getMeasuredWidth(), 1);
        // Drawing into a bitmap-backed canvas lets Robolectric's shadow record every drawText
        // call.
        Canvas canvas = new Canvas(Bitmap.createBitmap(hourly.getWidth(), hourly.getHeight(), Bitmap.Config.ARGB_8888));
        hourly.draw(canvas);
        // 48 is 24 hours times two strings.
        assertEquals(48, shadowOf(canvas).getTextHistoryCount());
    }

    @Test
    public void searchingAndTappingCityStoresHistoryAndReloads() throws Exception {
        storeCity("101020100", "上海 - 上海");
        SecondFragment f = open();
        await(() -> loaded(f));
        f.cityText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the city name opens the city popup; the idle lets the click's posted work run
        // first.
        assertTrue(f.cityPopup.isShowing());
        RecyclerView list = f.cityPopup.getContentView().findViewById(R.id.city_list);
        // Before any query the list shows the single stored history entry.
        assertEquals(1, list.getAdapter().getItemCount());

        ((EditText) f.cityPopup.getContentView().findViewById(R.id.city_search)).setText("东京");
        // Waits until the adapter is in search mode and holds exactly one result, so the row read
        // below is the search hit, not the history entry.
        await(() -> ((CitySearchAdapter) list.getAdapter()).searching && list.getAdapter().getItemCount() == 1);
        // RecyclerView creates rows only during layout, so it is measured and laid out at
        // 1000×1000 px before getChildAt(0) can return the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        TextView row = (TextView) list.getChildAt(0);
        // "adm2 - name" split at the hyphen: name, adm2, province, country.
        assertEquals(" 东京，东京 ，东京都，日本", row.getText().toString());
        // The row text carries styling, so it must be a Spanned rather than a plain String.
        assertTrue(row.getText() instanceof Spanned);

        // Tapping the result closes the popup at once and starts a reload for Tokyo.
        row.performClick();
        assertFalse(f.cityPopup.isShowing());
        // loaded() was already true for Shanghai, so the wait also needs the English history
        // written. It also needs a first hourly date ending in +09:00, which only Tokyo's data
        // gives.
        await(() -> Storage.read(context, "cityBeanEn", CityHistory.class) != null && loaded(f)
                && f.hourlyForecastView.entries.get(0).date.endsWith("+09:00"));
        CityHistory zh = Storage.read(context, "cityBean", CityHistory.class);
        // The chosen city goes to the front of the history, and the earlier one moves to second
        // place.
        assertEquals("201010100", zh.items.get(0).cityKey);
        assertEquals("101020100", zh.items.get(1).cityKey);
        // The English history keeps the English label in the same "adm2 - name" form.
        assertEquals("Tokyo - Tokyo", Storage.read(context, "cityBeanEn", CityHistory.class).items.get(0).label);
        assertEquals("东京", f.cityText.getText().toString());
        assertShown(f, "+09:00");
    }

    @Test
    public void gpsFixLoadsNearestCity() throws Exception {
        // GpsLocator keeps its manager and first fix in statics, which outlive a test.
        GpsLocator.locationManager = null;
        GpsLocator.firstFix = true;
        // Both location permissions are granted and the network provider enabled, because the fix
        // below comes from that provider.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The tab is opened first, since the simulated fix is delivered only to listeners
        // registered at that moment.
        SecondFragment f = open();
        // Seoul, inside the area GpsLocator accepts, in its own time zone.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(126.98);
        fix.setLatitude(37.57);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        await(() -> loaded(f));
        // +09:00 is Seoul's zone, not Shanghai's +08:00, so the city shown came from the fix.
        assertShown(f, "+09:00");
    }

    @Test
    public void gpsWithoutPermissionShowsError() {
        // No permission is granted and no city stored, and the check runs right after open(). So
        // the error is expected to be set while the tab is created, with no waiting.
        SecondFragment f = open();
        assertEquals(View.VISIBLE, f.errorText.getVisibility());
        assertTrue(f.errorText.getText().toString().contains("no access"));
        assertEquals(View.GONE, f.progressBar.getVisibility());
    }

    @Test
    public void unreachableServiceShowsErrorAlsoAfterLeavingTab() throws Exception {
        // The server is stopped before the tab opens, so every request fails to connect.
        server.stop();
        storeCity("101020100", "上海 - 上海");
        SecondFragment f = open();
        await(() -> f.errorText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.progressBar.getVisibility());
        // No partial data: the temperature stays empty and the daily list gets no adapter.
        assertEquals(0, f.nowTempText.length());
        assertNull(f.dailyList.getAdapter());

        // Switching to the first tab removes the weather fragment; the idle lets that navigation
        // run.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.FirstFragment));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(f.isAdded());
        // A failure reaching the detached fragment late still writes the error text, ending with
        // the exception's message, instead of throwing.
        f.showError(new RuntimeException("late"));
        assertTrue(f.errorText.getText().toString().endsWith("late"));
    }
}
