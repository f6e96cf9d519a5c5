/*
 * Exposes a mock-location checker to the web layer through two methods. One returns a plain mock
 * verdict; the other returns a position with integrity details. Both run the checker on a single
 * background thread, so checks are serialised. Both always resolve and never reject: a thrown
 * error becomes an error result, which is serialised like any other. toJs and toIntegrityJs
 * flatten the result objects into JSObject, copying optional fields only when they are set.
 */
package com.melledex.app.mocklocation;

import H3.IntegrityResult;
import H3.LocationCheckResult;
import H3.MockLocationChecker;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "MockLocationDetector")
public class MockLocationDetectorPlugin extends Plugin {
    /**
     * One checker serves both methods; only the worker thread calls it, so it is never used
     * concurrently.
     */
    private final MockLocationChecker detector = new MockLocationChecker();
    private final ExecutorService detectorExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void handleOnDestroy() {
        // Queued checks still finish and settle their calls; the worker thread then ends.
        detectorExecutor.shutdown();
    }

    /**
     * isMock, source, confidence and reason are always written. A result with no provider,
     * timestamp 0 and null flags yields an empty details object.
     */
    private JSObject toJs(LocationCheckResult result) {
        JSObject data = new JSObject();
        data.put("isMock", result.isMock);
        data.put("source", result.source);
        data.put("confidence", result.confidence);
        data.put("reason", result.reason);

        JSObject details = new JSObject();
        if (result.provider != null) details.put("provider", result.provider);
        // A timestamp of 0 or less counts as unset and is left out.
        if (result.timestamp > 0) details.put("timestamp", result.timestamp);
        // A null flag omits the key rather than writing false.
        if (result.mockByIsMock != null) details.put("mockByIsMock", result.mockByIsMock);
        if (result.mockByIsFromMockProvider != null) {
            details.put("mockByIsFromMockProvider", result.mockByIsFromMockProvider);
        }
        if (result.error != null) details.put("error", result.error);
        data.put("details", details);
        return data;
    }

    /**
     * Latitude and longitude are always written, even for an error result.
     */
    private JSObject toIntegrityJs(IntegrityResult result) {
        JSObject data = new JSObject();

        JSObject coords = new JSObject();
        coords.put("latitude", result.latitude);
        coords.put("longitude", result.longitude);
        if (result.accuracy != null) coords.put("accuracy", result.accuracy);
        if (result.provider != null) coords.put("provider", result.provider);
        if (result.timestamp > 0) coords.put("timestamp", result.timestamp);
        data.put("coords", coords);

        JSObject details = new JSObject();
        // provider and timestamp appear in both coords and details.
        if (result.provider != null) details.put("provider", result.provider);
        if (result.timestamp > 0) details.put("timestamp", result.timestamp);
        if (result.mockByIsMock != null) details.put("mockByIsMock", result.mockByIsMock);
        if (result.mockByIsFromMockProvider != null) {
            details.put("mockByIsFromMockProvider", result.mockByIsFromMockProvider);
        }
        // Each of these four measurements is included only when set.
        if (result.distanceMeters != null) details.put("distanceMeters", result.distanceMeters);
        if (result.deltaTimeMs != null) details.put("deltaTimeMs", result.deltaTimeMs);
        if (result.impliedSpeedMps != null) details.put("impliedSpeedMps", result.impliedSpeedMps);
        if (result.maxSpeedMps != null) details.put("maxSpeedMps", result.maxSpeedMps);
        if (result.error != null) details.put("error", result.error);

        JSObject integrity = new JSObject();
        integrity.put("isMock", result.isMock);
        integrity.put("isSuspicious", result.isSuspicious);
        integrity.put("verdict", result.verdict);
        integrity.put("source", result.source);
        integrity.put("confidence", result.confidence);
        integrity.put("reason", result.reason);
        integrity.put("details", details);
        data.put("integrity", integrity);

        // Top-level mirror of the integrity fields.
        data.put("isMock", result.isMock);
        data.put("source", result.source);
        data.put("confidence", result.confidence);
        data.put("reason", result.reason);
        // The same details instance sits under integrity and at the top level. isSuspicious and
        // verdict appear only under integrity.
        data.put("details", details);
        return data;
    }

    @PluginMethod
    public void checkMockLocation(PluginCall call) {
        detectorExecutor.execute(() -> {
            LocationCheckResult result;
            try {
                // getContext is read on the worker thread when the check actually runs.
                result = detector.checkMockLocation(getContext());
            } catch (Throwable error) {
                // Catching Throwable also covers Errors, so the call still resolves with an error
                // result; the message may be null.
                result = LocationCheckResult.error(error.getMessage());
            }
            call.resolve(toJs(result));
        });
    }

    @PluginMethod
    public void getCurrentPositionWithIntegrity(PluginCall call) {
        detectorExecutor.execute(() -> {
            IntegrityResult result;
            try {
                result = detector.checkIntegrity(getContext());
            } catch (Throwable error) {
                result = IntegrityResult.error(error.getMessage());
            }
            // Failed checks are resolved too, so callers tell them apart by the error key in
            // details.
            call.resolve(toIntegrityJs(result));
        });
    }
}
