/*
 * Provides the device position to LocationObservers. The first permitted call to startLocating
 * creates one shared LocationManager, a location listener and a satellite-status listener, all
 * kept in static fields; later calls reuse them. Each fix is shifted by a Krasovsky-ellipsoid
 * offset, rounded to two decimals and cached in longitude and latitude. An observer gets the
 * cached fix at once if one exists; otherwise it joins waiting until the listener delivers the
 * first fix. Missing permission, no enabled provider and a weak signal are reported through
 * onError.
 */
package app.weather;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsLocator {

    /**
     * Stays null until a call with both location permissions creates it; while it is null,
     * startLocating builds the listeners.
     */
    public static LocationManager locationManager;

    /**
     * Registered for gps and network updates; it keeps the Context of the call that created it and
     * checks permissions against that Context.
     */
    public static LocationListener locationListener;

    /**
     * Set by the status listener from the latest satellite count; startLocating reads it when
     * queuing an observer, to decide whether to report low power.
     */
    public static boolean hasEnoughSatellites;

    /**
     * Rewritten on each startLocating call from the current permission state, so it reflects only
     * the last check.
     */
    public static boolean permissionGranted;

    /**
     * Start as null and are set by the listener from in-range fixes, holding the offset position
     * rounded to two decimals.
     */
    public static Double longitude;
    public static Double latitude;

    /**
     * The listener clears this just after storing longitude and latitude, so startLocating treats
     * false as meaning a cached fix is available.
     */
    public static boolean firstFix = true;

    /**
     * Observers waiting for the first fix; the listener hands it to each of them.
     */
    public static final List<LocationObserver> waiting = new ArrayList<>();

    /**
     * Receives longitude as the first argument and latitude as the second; onError gets one of the
     * fixed messages from startLocating.
     */
    public interface LocationObserver {
        void onLocation(double locationX, double locationY);

        void onError(String error);
    }

    /**
     * May be called many times; each call registers both enabled providers again and then answers
     * the observer with an error, the cached fix, or a place in waiting.
     */
    public static void startLocating(final Context context, final LocationObserver observer) {
        if (locationManager == null) {
            // Without both permissions nothing is created and permissionGranted is cleared; the
            // check after this block then reports no access.
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                synchronized (GpsLocator.class) {
                    // Checked again under the class lock so that two first callers cannot each
                    // create a manager and listener.
                    if (locationManager == null) {
                        locationManager = (LocationManager) context.getSystemService("location");
                        // Created once; every caller that comes before the first fix waits in
                        // the waiting list, later ones hear through the cached-fix path below.
                        locationListener = new LocationListener() {

                            @Override
                            public void onLocationChanged(Location location) {
                                if (location != null) {
                                    double longitudeLat = location.getLongitude();
                                    double latitudeLat = location.getLatitude();
                                    double[] locatorTuple;
                                    double pLon = 105.0; // 中心偏移
                                    double pLat = 35.0;
                                    double axis = 6378245.0;   // 克拉索夫斯基椭球参数 长半轴a
                                    double offset = 0.00669342162296594323; // 克拉索夫斯基椭球参数 第一偏心率平方
                                    // Fixes outside longitude 72.004 to 137.8347 or latitude
                                    // 0.8293 to 55.8271 are dropped: no tuple is built, the cached
                                    // position is not updated, and waiting observers are not
                                    // called. For example, longitude 2.35 fails the first test.
                                    boolean outRangeLon = (longitudeLat < 72.004 || longitudeLat > 137.8347);
                                    boolean outRangeLat = (latitudeLat < 0.8293 || latitudeLat > 55.8271);
                                    boolean outOfRange = outRangeLon || outRangeLat;
                                    if (outOfRange) {
                                        locatorTuple = null;
                                    } else {
                                        // The polynomials below are evaluated on the offset from
                                        // longitude 105 and latitude 35, not on the raw degrees.
                                        double lon = longitudeLat - pLon;
                                        double lat = latitudeLat - pLat;

                                        // The latitude and longitude shifts each combine a
                                        // polynomial term with three sine terms scaled by 2/3;
                                        // these raw values are turned into degrees below.
                                        double transformLat = -100.0 + 2.0 * lon + 3.0 * lat + 0.2 * lat * lat + 0.1 * lon * lat + 0.2 * Math.sqrt(Math.abs(lon));
                                        transformLat += (20.0 * Math.sin(6.0 * lon * Math.PI) + 20.0 * Math.sin(2.0 * lon * Math.PI)) * 2.0 / 3.0;
                                        transformLat += (20.0 * Math.sin(lat * Math.PI) + 40.0 * Math.sin(lat / 3.0 * Math.PI)) * 2.0 / 3.0;
                                        transformLat += (160.0 * Math.sin(lat / 12.0 * Math.PI) + 320 * Math.sin(lat * Math.PI / 30.0)) * 2.0 / 3.0;

                                        double transformLon = 300.0 + lon + 2.0 * lat + 0.1 * lon * lon + 0.1 * lon * lat + 0.1 * Math.sqrt(Math.abs(lon));
                                        transformLon += (20.0 * Math.sin(6.0 * lon * Math.PI) + 20.0 * Math.sin(2.0 * lon * Math.PI)) * 2.0 / 3.0;
                                        transformLon += (20.0 * Math.sin(lon * Math.PI) + 40.0 * Math.sin(lon / 3.0 * Math.PI)) * 2.0 / 3.0;
                                        transformLon += (150.0 * Math.sin(lon / 12.0 * Math.PI) + 300.0 * Math.sin(lon / 30.0 * Math.PI)) * 2.0 / 3.0;

                                        // Converts the shifts from distance to degrees by
                                        // multiplying by 180/π and dividing by the ellipsoid's
                                        // radius of curvature at this latitude: the meridian
                                        // radius for latitude, and the prime vertical radius times
                                        // the cosine of latitude for longitude.
                                        double radLat = latitudeLat / 180.0 * Math.PI;
                                        double magic = Math.sin(radLat);
                                        magic = 1 - offset * magic * magic;
                                        double sqrtMagic = Math.sqrt(magic);
                                        transformLon = (transformLon * 180.0) / (axis / sqrtMagic * Math.cos(radLat) * Math.PI);
                                        transformLat = (transformLat * 180.0) / ((axis * (1 - offset)) / (magic * sqrtMagic) * Math.PI);
                                        double mgLon = longitudeLat + transformLon;

                                        double mgLat = latitudeLat + transformLat;

                                        locatorTuple = new double[]{mgLon, mgLat};
                                    }
                                    // The tuple is non-null only for in-range fixes, and there it
                                    // always holds two values.
                                    if (locatorTuple != null) {
                                        if (locatorTuple.length == 2) {
                                            // The unrounded values are stored first and then
                                            // overwritten by their rounded forms below.
                                            GpsLocator.longitude = locatorTuple[0];
                                            GpsLocator.latitude = locatorTuple[1];
                                            // Forces '.' as the decimal mark so parseDouble works
                                            // in any locale. Values are kept in degrees to two
                                            // decimals, e.g. 116.3912 gives 116.39.
                                            DecimalFormat decimalFormat = new DecimalFormat("######0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                            String tempLongitude = decimalFormat.format(GpsLocator.longitude);
                                            String tempLatitude = decimalFormat.format(GpsLocator.latitude);
                                            GpsLocator.longitude = Double.parseDouble(tempLongitude);
                                            GpsLocator.latitude = Double.parseDouble(tempLatitude);
                                            // Only the first fix is pushed, to every waiting
                                            // observer. Later fixes just refresh the static
                                            // coordinates.
                                            if (firstFix) {
                                                firstFix = false;
                                                // Observers are called in the order they joined, and
                                                // then the list is emptied, so none hears the first
                                                // fix twice.
                                                for (LocationObserver waiter : waiting) {
                                                    waiter.onLocation(GpsLocator.longitude, GpsLocator.latitude);
                                                }
                                                waiting.clear();
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                                // Registers again only when both permissions still hold for the
                                // stored Context; other provider names are ignored.
                                if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

                                    if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                                        // Asks for updates at most every 15000 ms with no minimum
                                        // distance, matching the other registrations in this
                                        // class.
                                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0,
                                                locationListener);
                                    } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
                                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 0,
                                                locationListener);
                                    }
                                }
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }
                        };
                        // Keeps hasEnoughSatellites current; it is registered only on Android
                        // versions that accept it, as checked below.
                        GpsStatus.Listener statusListener = new GpsStatus.Listener() {
                            @Override
                            public void onGpsStatusChanged(int event) {
                                // Without both permissions the flag is left as it was.
                                if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                                int count = 0;
                                // Only event 4, GpsStatus.GPS_EVENT_SATELLITE_STATUS, counts
                                // satellites; any other event leaves count at 0 and so clears the
                                // flag.
                                if (event == 4) {
                                    int maxSatellites = gpsStatus.getMaxSatellites();
                                    for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                                        // Counts satellites with a non-zero signal-to-noise ratio,
                                        // stopping once the count exceeds getMaxSatellites.
                                        if (count > maxSatellites) {
                                            break;
                                        }
                                        if (satellite.getSnr() != 0) {
                                            count++;
                                        }
                                    }
                                }
                                // Four or more usable satellites count as enough. For example,
                                // five satellites of which three have a signal give a count of 3,
                                // so the flag is false.
                                hasEnoughSatellites = count >= 4;
                            }
                        };
                        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            // Android 11 (R) is the last to take GpsStatus listeners; later ones throw.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                                locationManager.addGpsStatusListener(statusListener);
                            }
                            // Providers are registered here only if they are enabled at creation;
                            // a provider enabled later is picked up by onProviderEnabled.
                            if (locationManager.isProviderEnabled("gps")) {
                                locationManager.requestLocationUpdates("gps", 15000, 0, locationListener);
                            }
                            if (locationManager.isProviderEnabled("network")) {
                                locationManager.requestLocationUpdates("network", 15000, 0, locationListener);
                            }
                        }
                    }
                }
            } else {
                GpsLocator.permissionGranted = false;
            }
        }
        // Permission is read afresh on every call, so revoking it after the manager exists still
        // leads to the no-access error.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        } else {
            permissionGranted = false;
        }
        if (!permissionGranted) {
            observer.onError(" GPS is error [ no access ] ");
            return;
        }
        // Both providers are registered on every call, not only when the manager is created; the
        // enabled flags also choose the reply below.
        boolean gpsFlag = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsFlag) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 0,
                    locationListener);
        }
        boolean networkFlag = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (networkFlag) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0,
                    locationListener);
        }
        // With neither provider enabled, the observer gets an error and is not queued, so it will
        // not hear the first fix from this call.
        if (!networkFlag && !gpsFlag) {
            observer.onError(" GPS is error [ not open ] ");
        } else if (!firstFix) {
            // A fix exists, so the cached values are non-null; they are formatted and parsed as in
            // the listener and delivered at once, without queuing.
            DecimalFormat decimalFormat = new DecimalFormat("######0.00", DecimalFormatSymbols.getInstance(Locale.US));
            String tempLongitude = decimalFormat.format(GpsLocator.longitude);
            String tempLatitude = decimalFormat.format(GpsLocator.latitude);
            GpsLocator.longitude = Double.parseDouble(tempLongitude);
            GpsLocator.latitude = Double.parseDouble(tempLatitude);
            observer.onLocation(GpsLocator.longitude, GpsLocator.latitude);
        } else {
            // Otherwise the observer waits for the first fix from the listener; with neither
            // network nor enough satellites it also hears of low power now.
            waiting.add(observer);
            if (networkFlag || hasEnoughSatellites) {
                return;
            }
            // The observer stays in waiting, so after this error it can still receive onLocation
            // when the first fix arrives.
            observer.onError(" GPS is error [ low power ] ");
        }
    }
}
