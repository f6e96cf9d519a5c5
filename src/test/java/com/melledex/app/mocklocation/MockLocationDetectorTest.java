/*
 * Checks the MockLocationDetector plugin's checkMockLocation and getCurrentPositionWithIntegrity
 * through MainActivity's bridge, and calls LocationFallback.toJsObject directly. start grants both
 * location permissions and records now. fix then plants a GPS fix of a given age as the last known
 * location, replacing any earlier one, so each test steps through its cases by planting fixes in
 * turn. The integrity test relies on the detector keeping the previous fix between calls on the
 * same activity.
 */
package com.melledex.app.mocklocation;

import static com.melledex.app.MainActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.getcapacitor.JSObject;
import com.melledex.app.MainActivity;
import com.melledex.app.location.LocationFallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MockLocationDetector through MainActivity's bridge, and LocationFallback, on cached fixes. */
@RunWith(RobolectricTestRunner.class)
public class MockLocationDetectorTest {
    private MainActivity activity;
    private LocationManager locationManager;
    private long now;

    @Before
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Fix times are set relative to this, so their ages fall inside or outside the two-minute
        // window whenever the test runs.
        now = System.currentTimeMillis();
    }

    private Location fix(double latitude, long ageMs, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(24.0);
        location.setAccuracy(5f);
        location.setTime(now - ageMs);
        location.setMock(mock);
        // Only one GPS fix is kept, so each call of fix replaces the fix that was there before.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    private JSObject detector(String method) throws Exception {
        return call(activity, "MockLocationDetector", method, new JSObject()).getResolved();
    }

    @Test
    public void checksTheRecentFixForMockFlags() throws Exception {
        // No fix has been planted yet, so this takes the no-fix path and its reason.
        JSObject none = detector("checkMockLocation");
        assertEquals(false, none.getBool("isMock"));
        assertTrue(none.getString("reason"), none.getString("reason").contains("No location fix"));

        Location plain = fix(60.0, 1000, false);
        JSObject clean = detector("checkMockLocation");
        assertEquals(false, clean.getBool("isMock"));
        // An unflagged fix gives isMock false with medium confidence. Its details carry the
        // provider, the fix time as text, and mockByIsMock false.
        assertEquals("medium", clean.getString("confidence"));
        JSObject details = clean.getJSObject("details");
        assertEquals("gps", details.getString("provider"));
        assertEquals(String.valueOf(plain.getTime()), details.getString("timestamp"));
        assertEquals(false, details.getBool("mockByIsMock"));

        fix(60.0, 1000, true);
        JSObject mock = detector("checkMockLocation");
        assertEquals(true, mock.getBool("isMock"));
        assertEquals("isMock", mock.getString("source"));
        assertEquals(true, mock.getJSObject("details").getBool("mockByIsMock"));
    }

    @Test
    public void flagsAFixThatMovedTooFast() throws Exception {
        // This 20 s old fix is the first one this activity's detector sees, so there is nothing to
        // compare with and the speed fields are absent.
        fix(60.0, 20_000, false);
        JSObject first = detector("getCurrentPositionWithIntegrity");
        assertEquals("60.0", first.getJSObject("coords").getString("latitude"));
        assertEquals("clean", first.getJSObject("integrity").getString("verdict"));
        assertNull(first.getJSObject("details").getString("impliedSpeedMps"));

        // 300 km north, ten seconds later.
        fix(62.7, 10_000, false);
        // Ages of 20000 and 10000 ms give a deltaTimeMs of 10000. About 300000 m over that time is
        // about 30000 m/s, far past the maxSpeedMps of 300.
        JSObject second = detector("getCurrentPositionWithIntegrity");
        JSObject integrity = second.getJSObject("integrity");
        assertEquals(true, integrity.getBool("isSuspicious"));
        assertEquals("suspicious", integrity.getString("verdict"));
        JSObject details = integrity.getJSObject("details");
        assertEquals("10000", details.getString("deltaTimeMs"));
        double distance = details.getDouble("distanceMeters");
        assertTrue(String.valueOf(distance), distance > 290_000 && distance < 310_000);
        // impliedSpeedMps is distance * 1000 / 10000, which is distance / 10, checked here to
        // within 1 m/s.
        assertEquals(distance / 10, details.getDouble("impliedSpeedMps"), 1);
        assertTrue(details.getDouble("maxSpeedMps") < details.getDouble("impliedSpeedMps"));
        // Speed alone makes the fix suspicious, so the top-level isMock stays false.
        assertEquals(false, second.getBool("isMock"));

        // The later fix has the same position, so the implied speed is zero, and the mock flag
        // alone gives the verdict mock.
        fix(62.7, 5_000, true);
        assertEquals("mock", detector("getCurrentPositionWithIntegrity")
            .getJSObject("integrity").getString("verdict"));
    }

    @Test
    public void fallbackGivesOnlyAFixOfTheLastTwoMinutes() {
        // No fix has been planted yet, so the fallback gives null.
        assertNull(LocationFallback.toJsObject(activity));
        Location recent = fix(60.0, 60_000, false);
        JSObject js = LocationFallback.toJsObject(activity);
        assertEquals(String.valueOf(recent.getTime()), js.getString("timestamp"));
        assertEquals("60.0", js.getJSObject("coords").getString("latitude"));
        assertEquals("5.0", js.getJSObject("coords").getString("accuracy"));

        // A fix 121000 ms old is just past the 120000 ms of two minutes, so it counts as no fix.
        fix(60.0, 121_000, false);
        assertNull(LocationFallback.toJsObject(activity));
    }
}
