/*
 * Picks the newest last-known fix across enabled Android location providers and discards it if it
 * is older than two minutes; no new fix is requested. toJsObject wraps that fix in a coords and
 * timestamp shape, adding optional fields only when the fix reports them. Any exception while
 * querying providers, such as a SecurityException without location permission, is swallowed, so
 * callers just get null.
 */
package com.melledex.app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.getcapacitor.JSObject;

import java.util.List;

public final class LocationFallback {

    public static Location findRecentLocation(Context context) {
        if (context == null) return null;

        Location bestLocation = null;
        // If an exception hits mid-loop, bestLocation keeps whatever newer fix was found before
        // it.
        try {
            LocationManager locationManager = getLocationManager(context);
            if (locationManager != null) {
                // true limits the list to enabled providers.
                List<String> providers = locationManager.getProviders(true);
                if (providers != null) {
                    // Starting at 0, any fix with a positive time wins; a provider with no cached
                    // fix returns null and is skipped.
                    long newestTime = 0L;
                    for (String provider : providers) {
                        Location candidate = locationManager.getLastKnownLocation(provider);
                        // Strict greater-than keeps the earlier provider on a tie.
                        if (candidate != null && candidate.getTime() > newestTime) {
                            newestTime = candidate.getTime();
                            bestLocation = candidate;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        if (bestLocation == null) return null;

        // Example: fix time 100000, now 230000 gives age 130000, above 120000, so null is
        // returned. A fix stamped in the future gives a negative age and passes.
        long ageMs = System.currentTimeMillis() - bestLocation.getTime();
        if (ageMs > 2 * 60 * 1000) {
            return null;
        }

        return bestLocation;
    }

    public static JSObject toJsObject(Context context) {
        Location location = findRecentLocation(context);
        if (location == null) return null;

        JSObject coords = new JSObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());

        if (location.hasAccuracy()) {
            coords.put("accuracy", Float.valueOf(location.getAccuracy()));
        }
        if (location.hasAltitude()) {
            coords.put("altitude", location.getAltitude());
        }
        if (location.hasSpeed()) {
            coords.put("speed", Float.valueOf(location.getSpeed()));
        }
        if (location.hasBearing()) {
            // Bearing is exposed as heading.
            coords.put("heading", Float.valueOf(location.getBearing()));
        }

        JSObject result = new JSObject();
        result.put("coords", coords);
        // This is the fix time in epoch milliseconds, not the time of this call.
        result.put("timestamp", location.getTime());
        return result;
    }

    private static LocationManager getLocationManager(Context context) {
        // A null or unexpected service yields null, which the caller treats as no fix.
        Object service = context.getSystemService(Context.LOCATION_SERVICE);
        if (service instanceof LocationManager) {
            return (LocationManager) service;
        }
        return null;
    }
}
