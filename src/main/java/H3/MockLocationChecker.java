/*
 * Judges the platform's mock flags on the fix that LocationFallback finds, with judge filling the
 * fields that both checks share. checkIntegrity then adds the position and a speed test against
 * previousFix. It replaces previousFix on every call that found a fix, so its results depend on
 * the order of calls; a call with no fix leaves the stored fix as it was. The mock flags outrank
 * the speed test when the verdict is chosen.
 */
package H3;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.melledex.app.location.LocationFallback;

/**
 * Judges the newest cached fix of the last two minutes; no new fix is requested. One instance
 * remembers the last fix that checkIntegrity saw, and is used from one thread.
 */
public class MockLocationChecker {
    /** The fastest plausible speed between two fixes, in metres per second: an airliner's. */
    public static final double MAX_SPEED_MPS = 300.0;

    private Location previousFix;

    public LocationCheckResult checkMockLocation(Context context) {
        return judge(LocationFallback.findRecentLocation(context), new LocationCheckResult());
    }

    public IntegrityResult checkIntegrity(Context context) {
        Location fix = LocationFallback.findRecentLocation(context);
        IntegrityResult result = judge(fix, new IntegrityResult());
        // judge has already filled the no-fix fields. Returning here skips the update of
        // previousFix, so the next fix is still compared with the last one seen.
        if (fix == null) {
            result.verdict = "no-fix";
            return result;
        }
        result.latitude = fix.getLatitude();
        result.longitude = fix.getLongitude();
        if (fix.hasAccuracy()) result.accuracy = fix.getAccuracy();

        // Only a later fix is compared; the same cached fix seen again says nothing about speed.
        if (previousFix != null && fix.getTime() > previousFix.getTime()) {
            result.distanceMeters = (double) previousFix.distanceTo(fix);
            result.deltaTimeMs = fix.getTime() - previousFix.getTime();
            // Metres times 1000 over milliseconds gives metres per second: 300000 m in 10000 ms is
            // 300000 * 1000 / 10000 = 30000 m/s, far above MAX_SPEED_MPS. The check above keeps
            // deltaTimeMs positive, so this never divides by zero.
            result.impliedSpeedMps = result.distanceMeters * 1000.0 / result.deltaTimeMs;
            result.maxSpeedMps = MAX_SPEED_MPS;
            result.isSuspicious = result.impliedSpeedMps > MAX_SPEED_MPS;
        }
        previousFix = fix;

        // A mock flag wins even when the speed is also too high, and the result keeps judge's
        // source, confidence and reason.
        if (result.isMock) {
            result.verdict = "mock";
        } else if (result.isSuspicious) {
            result.verdict = "suspicious";
            result.source = "speed";
            result.confidence = "medium";
            result.reason = "The fix moved faster than plausible since the previous one";
        } else {
            result.verdict = "clean";
        }
        return result;
    }

    private static <T extends LocationCheckResult> T judge(Location fix, T result) {
        if (fix == null) {
            result.source = "none";
            result.confidence = "none";
            result.reason = "No location fix from the last two minutes";
            return result;
        }
        result.provider = fix.getProvider();
        result.timestamp = fix.getTime();
        result.mockByIsMock = Build.VERSION.SDK_INT >= 31 ? fix.isMock() : null;
        result.mockByIsFromMockProvider = fix.isFromMockProvider();
        // A null mockByIsMock counts as false, so either flag alone marks the fix as mock. When
        // isMock is true, the source names it even if both flags are set.
        result.isMock =
            Boolean.TRUE.equals(result.mockByIsMock) || result.mockByIsFromMockProvider;
        if (result.isMock) {
            result.source =
                Boolean.TRUE.equals(result.mockByIsMock) ? "isMock" : "isFromMockProvider";
            result.confidence = "high";
            result.reason = "The system marks the fix as coming from a mock provider";
        } else {
            result.source = "flags";
            // The flags can be hidden from the app, so a plain fix is not proof.
            result.confidence = "medium";
            result.reason = "The system does not mark the fix as mock";
        }
        return result;
    }
}
