/*
 * Runs CityApi's loaders under Robolectric by swapping the shared WeatherClient.httpClient for an
 * OkHttp client whose interceptor either forwards requests to a WeatherServer through
 * WeatherServer.redirectTo or builds replies itself. Results reach a Probe fragment through the
 * same handlers and presenter the weather tab uses, and await pumps the main looper until a
 * condition holds. Much of the state is static and shared between tests: the server,
 * WeatherClient.httpClient, BaseLoader.cachedLocation, GpsLocator's fields and SdkConfig. Each
 * test therefore sets the interceptor and clears the fields it depends on before it calls a
 * loader.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import app.forecast.BaseLoader;
import app.forecast.sdk.core.config.SdkConfig;
import app.model.SearchResponse;
import app.model.forecast.ForecastResponse;
import app.model.forecast.NowResponse;
import app.model.geo.GeoResponse;
import app.model.option.Language;
import app.model.option.UnitSystem;
import app.model.weather.WeatherResponse;
import app.weather.GpsLocator;
import app.weather.WeatherClient;
import calendar.weather.ForecastHandler;
import calendar.weather.FragmentRef;
import calendar.weather.HourlyHandler;
import calendar.weather.NowHandler;
import com.garnobex.newcalendar.SecondFragment;
import com.heweather.owp.view.horizonview.HourlyForecastView;
import common.calendar.app.alarm.presenter.AlarmPresenter;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import weather.replacement.WeatherServer;

/** The SDK's loaders against the weather replacement, as the weather tab calls them. */
@RunWith(RobolectricTestRunner.class)
public class CityApiTest {
    /**
     * Started on first need by replacement and then reused by every later test in the same JVM;
     * nothing here stops it.
     */
    static WeatherServer server;
    final Context context = RuntimeEnvironment.getApplication();

    /** Takes what the loaders hand to the weather tab. */
    public static class Probe extends SecondFragment {
        NowResponse now;
        ForecastResponse forecast;
        SearchResponse.SearchItem alarm;
        boolean alarmShown;
        /**
         * error keeps only the last throwable, while errors counts every showError call, so tests
         * that expect several failures reset errors and wait on the count.
         */
        Throwable error;
        int errors;

        /**
         * A fragment built outside a FragmentManager never inflates its layout, so the views that
         * the handlers write to are created here. Tests that load hours wait for loadedCount to
         * reach this requestCount of 1.
         */
        Probe(Context context) {
            hourlyForecastView = new HourlyForecastView(context);
            highTempText = new TextView(context);
            lowTempText = new TextView(context);
            loadingView = new View(context);
            requestCount = 1;
        }

        /**
         * Each override records its argument instead of drawing it, so assertions can read what a
         * handler passed on.
         */
        @Override public void showNow(NowResponse now) { this.now = now; }
        @Override public void showForecast(ForecastResponse forecast) { this.forecast = forecast; }
        /**
         * alarmShown marks the call itself, so a call made with a null alarm still counts as
         * delivered.
         */
        @Override public void showAlarm(SearchResponse.SearchItem alarm) { this.alarm = alarm; alarmShown = true; }
        @Override public void showError(Throwable throwable) { error = throwable; errors++; }
    }

    /**
     * Replaces the static client, so every loader call in any test goes through this interceptor
     * until use is called again.
     */
    static void use(Interceptor interceptor) {
        WeatherClient.httpClient = new OkHttpClient.Builder().addInterceptor(interceptor).build();
    }

    static void replacement() {
        if (server == null) {
            server = WeatherServer.start();
        }
        // A fresh redirecting client is installed on every call, which undoes any answer or
        // failing interceptor left by an earlier step.
        use(WeatherServer.redirectTo(server.port()));
    }

    /** Answers every weather request with body; authorization still goes to the replacement. */
    static void answer(String body) {
        // Runs first so that server is non-null before server.port() is read.
        replacement();
        Interceptor redirect = WeatherServer.redirectTo(server.port());
        // Only requests whose encoded path ends in "authorize" reach the server, so authorization
        // still runs normally. Every other request gets a 200 text/plain reply carrying body, and
        // no request is sent for it.
        use(chain -> chain.request().url().encodedPath().endsWith("authorize") ? redirect.intercept(chain)
                : new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("text/plain"), body)).build());
    }

    /**
     * Polls at most 200 times, each round idling the main looper so posted callbacks run and then
     * sleeping 50 ms, which gives roughly 10 s in all. A condition that turns true after three
     * rounds exits with i at 3. The final assert fails the test if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    FragmentRef ref(Probe probe) {
        return new FragmentRef(probe, context);
    }

    @Test
    public void eachLoaderHandsItsParsedReplyOn() throws Exception {
        // The six loader kinds are started together against the server, and one await below waits
        // for all of them before anything is checked.
        replacement();
        Probe probe = new Probe(context);
        CityApi.getWeatherNow(context, "101010100", Language.EN, UnitSystem.METRIC, new NowHandler(ref(probe)));
        CityApi.getWeatherForecast(context, "101010100", Language.EN, UnitSystem.METRIC, 7, new ForecastHandler(ref(probe)));
        CityApi.getWeatherHourly(context, "101010100", Language.EN, UnitSystem.METRIC, 24, new HourlyHandler(ref(probe)));
        CityApi.getWarning(context, "101050701", Language.ZH_HANS, new AlarmPresenter(probe, context));
        AtomicReference<GeoResponse> air = new AtomicReference<>();
        AtomicReference<WeatherResponse> city = new AtomicReference<>();
        CityApi.getAirNow(context, "101010100", Language.ZH_HANS, new CityApi.ErrorListener() {
            @Override public void onSuccess(GeoResponse response) { air.set(response); }
            @Override public void onError(Throwable throwable) { probe.error = throwable; }
        });
        CityApi.lookupCity(context, "Shang", new CityApi.GeoListener() {
            @Override public void onSuccess(WeatherResponse response) { city.set(response); }
            @Override public void onError(Throwable throwable) { probe.error = throwable; }
        });
        // Hourly results go into hourlyForecastView and not into a Probe field, so loadedCount
        // reaching 1 is what signals that the hourly load is done.
        await(() -> probe.now != null && probe.forecast != null && probe.alarmShown && air.get() != null
                && city.get() != null && probe.loadedCount == 1);
        // Every listener in this test writes to probe.error, so null here means that none of the
        // six requests failed.
        assertNull(probe.error);

        // Fields land where the parsers put them: now's temp holds the icon code, obsTime the degrees.
        assertEquals("200", probe.now.status);
        // parseInt is the assertion: it throws NumberFormatException unless obsTime is an integer.
        Integer.parseInt(probe.now.now.obsTime);
        assertTrue(Integer.parseInt(probe.now.now.temp) >= 100);
        // Seven days; date holds the day's maximum, text its minimum.
        assertEquals(7, probe.forecast.forecasts.size());
        for (ForecastResponse.ForecastItem day : probe.forecast.forecasts) {
            // For every day, the value read as the maximum is at least the value read as the
            // minimum.
            assertTrue(Integer.parseInt(day.date) >= Integer.parseInt(day.text));
        }
        // Hourly: 24 entries on the curve, icon-change positions ending with the last one.
        assertEquals(24, probe.hourlyForecastView.entries.size());
        // 23 is the index of the last of the 24 entries.
        assertEquals(23, (int) probe.hourlyForecastView.iconChanges.get(probe.hourlyForecastView.iconChanges.size() - 1));
        assertTrue(probe.hourlyForecastView.entries.get(0).temp.matches("\\d+[dn]"));
        // Checks that the finished hourly load hid the loading view.
        assertEquals(View.GONE, probe.loadingView.getVisibility());
        // Mohe in December has a cold-wave warning.
        assertTrue(probe.alarm.cityName.contains("℃"));
        // location.name must parse as an integer, or the test fails with NumberFormatException.
        Integer.parseInt(air.get().location.name);
        assertNotNull(air.get().location.code);
        // The lookup's item: date holds the name, weather the id.
        assertEquals("上海", city.get().results.get(0).date);
        assertEquals("101020100", city.get().results.get(0).weather);
    }

    @Test
    public void emptyStatusShortLinesAndFailuresReachTheHandler() throws Exception {
        Probe probe = new Probe(context);
        // The empty first line is the status, so the loader reports an error without reading the
        // data line.
        answer("\nN03abc");
        CityApi.getWeatherNow(context, "101010100", Language.EN, UnitSystem.METRIC, new NowHandler(ref(probe)));
        await(() -> probe.error != null);
        // The message is compared exactly, so the leading and trailing spaces are part of it.
        assertEquals(" Weather data is empty ", probe.error.getMessage());

        // A line with fewer fields than the parser reads: the missing ones stay null.
        answer("200\nN03abc0212");
        // The same probe is reused; now is still null from the failed call above, so the await can
        // only pass on this reply.
        CityApi.getWeatherNow(context, "101010100", Language.EN, UnitSystem.METRIC, new NowHandler(ref(probe)));
        await(() -> probe.now != null);
        assertEquals("12", probe.now.now.obsTime);
        assertNull(probe.now.now.temp);
        assertNull(probe.now.now.precip);

        // A status other than OK is an error too, for now, daily and hourly alike.
        answer("204");
        probe.errors = 0;
        CityApi.getWeatherNow(context, "101010100", Language.EN, UnitSystem.METRIC, new NowHandler(ref(probe)));
        CityApi.getWeatherForecast(context, "101010100", Language.EN, UnitSystem.METRIC, 7, new ForecastHandler(ref(probe)));
        CityApi.getWeatherHourly(context, "101010100", Language.EN, UnitSystem.METRIC, 24, new HourlyHandler(ref(probe)));
        await(() -> probe.errors == 3);
        // error holds whichever of the three failed last; the check passes because all three share
        // this message.
        assertEquals(" Weather data status 204 ", probe.error.getMessage());
        // An OK hourly reply without hours leaves the curve empty and ends the loading.
        answer("200\nB0000");
        // Set visible first, so that the GONE check below proves this call is what hid the view.
        probe.loadingView.setVisibility(View.VISIBLE);
        CityApi.getWeatherHourly(context, "101010100", Language.EN, UnitSystem.METRIC, 24, new HourlyHandler(ref(probe)));
        await(() -> probe.loadedCount == 1);
        assertEquals(View.GONE, probe.loadingView.getVisibility());

        // No replacement at all: authorization fails, the task still runs, and its request fails.
        probe.error = null;
        // BaseLoader.cachedLocation is cleared before this call, as the authorization test also
        // does before it counts authorization requests.
        BaseLoader.cachedLocation = null;
        // Every request throws, the authorization request included, so nothing reaches the server.
        use(chain -> { throw new IOException("unreachable"); });
        CityApi.getWeatherForecast(context, "101010100", Language.EN, UnitSystem.METRIC, 7, new ForecastHandler(ref(probe)));
        await(() -> probe.error != null);
        // The handler receives a wrapper whose cause is the IOException raised by the interceptor.
        assertEquals("unreachable", probe.error.getCause().getMessage());
    }

    @Test
    public void byGpsEveryEarlyCallerHearsTheFirstFixAndAnEmptyLookupIsAnError() throws Exception {
        replacement();
        // Resets GpsLocator's static fields so that a manager or fix left by an earlier test does
        // not carry over.
        GpsLocator.locationManager = null;
        GpsLocator.firstFix = true;
        // Grants location permissions on the shadow application and enables the network provider,
        // so the locator can register for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Probe probe = new Probe(context);
        // Both position-based calls are made before any fix exists, so both must wait for the fix
        // that simulateLocation delivers.
        CityApi.getWeatherNow(context, Language.EN, UnitSystem.METRIC, new NowHandler(ref(probe)));
        CityApi.getWeatherForecast(context, Language.EN, UnitSystem.METRIC, 7, new ForecastHandler(ref(probe)));
        Location seoul = new Location(LocationManager.NETWORK_PROVIDER);
        // Longitude and latitude are given in decimal degrees.
        seoul.setLongitude(126.98);
        seoul.setLatitude(37.57);
        shadowOf(manager).simulateLocation(seoul);
        await(() -> probe.now != null && probe.forecast != null);
        // A caller after the fix gets the kept fix, still in degrees: the hours of Seoul.
        CityApi.getWeatherHourly(context, Language.EN, UnitSystem.METRIC, 24, new HourlyHandler(ref(probe)));
        await(() -> probe.loadedCount == 1);
        // The first hour's date carries the +09:00 offset of the fixed position.
        assertTrue(probe.hourlyForecastView.entries.get(0).date.endsWith("+09:00"));
        assertNull(probe.error);

        // No city at the position: each entry by position reports it.
        answer("204");
        AtomicReference<Throwable> air = new AtomicReference<>();
        CityApi.getWeatherNow(context, Language.EN, UnitSystem.METRIC, new NowHandler(ref(probe)));
        CityApi.getWeatherForecast(context, Language.EN, UnitSystem.METRIC, 7, new ForecastHandler(ref(probe)));
        CityApi.getWeatherHourly(context, Language.EN, UnitSystem.METRIC, 24, new HourlyHandler(ref(probe)));
        CityApi.getWarning(context, Language.EN, new AlarmPresenter(probe, context));
        CityApi.getAirNow(context, Language.EN, new CityApi.ErrorListener() {
            @Override public void onSuccess(GeoResponse response) { }
            @Override public void onError(Throwable throwable) { air.set(throwable); }
        });
        // errors is still 0 here, since error stayed null above, so reaching 4 means now,
        // forecast, hourly and the warning presenter each reported once.
        await(() -> probe.errors == 4 && air.get() != null);
        // endsWith allows a prefix before the lookup's message.
        assertTrue(air.get().getMessage().endsWith(" City data is empty "));
    }

    @Test
    public void authorizationSendsWholeDeviceJsonRunsTheTaskAfterAnUnreadableReplyAndIsKept() throws Exception {
        replacement();
        BaseLoader.cachedLocation = null;
        // Phone state granted, but the SIM serial needs the privileged permission of Android 10.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The shadow TelephonyManager refuses the phone-state check even though the permission is
        // granted.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Collects the "other" form field of each authorization request, in order.
        List<String> others = new ArrayList<>();
        Interceptor redirect = WeatherServer.redirectTo(server.port());
        use(chain -> {
            if (!chain.request().url().encodedPath().endsWith("authorize")) {
                return redirect.intercept(chain);
            }
            // The cast requires the authorization body to be form-encoded; any other body type
            // throws ClassCastException here.
            FormBody form = (FormBody) chain.request().body();
            for (int i = 0; i < form.size(); i++) {
                if (form.name(i).equals("other")) {
                    others.add(form.value(i));
                }
            }
            // The first authorization gets an unreadable reply, and every later one is forwarded
            // to the server.
            if (others.size() > 1) {
                return redirect.intercept(chain);
            }
            // Every read throws IOException("reset"), so the status line and the 200 arrive but
            // reading the body fails.
            Source unreadable = new ForwardingSource(new Buffer()) {
                @Override public long read(Buffer sink, long count) throws IOException { throw new IOException("reset"); }
            };
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, -1, Okio.buffer(unreadable))).build();
        });
        Probe probe = new Probe(context);
        // Each load is awaited before the next starts, so the authorization requests happen one
        // after another.
        for (int i = 0; i < 3; i++) {
            probe.now = null;
            CityApi.getWeatherNow(context, "101010100", Language.EN, UnitSystem.METRIC, new NowHandler(ref(probe)));
            await(() -> probe.now != null);
        }
        // The first reply could not be read, the second was kept: the third went without one.
        assertEquals(2, others.size());
        // The first value must be a JSON object whose first key is kvn and whose last key, dsd,
        // has a non-empty string value.
        assertTrue(others.get(0).matches("\\{\"kvn\":.*\"dsd\":\"[^\"]+\"}"));
        // The result of the forwarded authorization is expected under "he_l" in the private
        // preferences read here.
        assertNotNull(context.getSharedPreferences("heweather_sp", Context.MODE_PRIVATE).getString("he_l", null));
    }

    @Test
    public void signParamsSignsTheSortedNonBlankParamsWithTheSecret() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("location", "101010100");
        params.put("lang", "en");
        params.put("key", "k");
        // A blank value, which the expected base string below leaves out.
        params.put("gzip", " ");
        BaseLoader loader = new BaseLoader(context);
        // Without a secret, the map still has exactly its four entries after signing.
        loader.signParams(params);
        assertEquals(4, params.size());

        // The secret is set only for this call and reset to null right afterwards; username is
        // left set.
        SdkConfig.secret = "s3";
        SdkConfig.username = "u1";
        loader.signParams(params);
        SdkConfig.secret = null;
        // The expected base string has the keys sorted, leaves out the blank gzip and the key
        // entry, adds the t that signParams put in, and appends username with the secret joined on
        // directly.
        String base = "lang=en&location=101010100&t=" + params.get("t") + "&username=u1s3";
        // Lowercase hex of the MD5 digest; %032x keeps leading zeros, so a digest whose first byte
        // is 0x0a still gives 32 characters beginning with "0a".
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(base.getBytes("UTF-8"))));
        assertEquals(md5, params.get("sign"));
        // After signing, key is no longer in the map.
        assertNull(params.get("key"));
    }
}
