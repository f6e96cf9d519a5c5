/*
 * Boots MainActivity under Robolectric and drives its plugins as the web layer would, through the
 * bridge's callPluginMethod. The static call helper is also imported by the other plugin tests.
 * The test then checks that after the activity is destroyed, neither plugin takes a new call.
 */
package com.melledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/** Starts the app and makes one call on each plugin, as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Makes the call through the activity's bridge and waits for it to settle. */
    public static PluginCall call(
            MainActivity activity, String plugin, String method, JSObject data)
            throws InterruptedException {
        PluginCall call = new PluginCall(data);
        activity.callPluginMethod(plugin, method, call);
        // Fails the test instead of hanging if the plugin never resolves or rejects. A rejected
        // call also passes this check, and its getResolved stays null.
        assertTrue(plugin + "." + method + " settles", call.awaitSettled(10, TimeUnit.SECONDS));
        return call;
    }

    @Test
    public void startsAndAnswersEachPlugin() throws Exception {
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("com.melledex.app", activity.getPackageName());

        JSObject ref =
            new JSObject().put("directory", "DATA").put("path", "audio-recordings/a1.m4a");
        PluginCall inspect =
            call(activity, "AudioFileStorage", "inspect", new JSObject().put("ref", ref));
        System.out.println("AudioFileStorage.inspect: " + inspect.getResolved());
        // Nothing has been written under the data directory in this test, so inspect resolves with
        // exists false instead of rejecting.
        assertEquals(false, inspect.getResolved().getBool("exists"));

        PluginCall check =
            call(activity, "MockLocationDetector", "checkMockLocation", new JSObject());
        System.out.println("MockLocationDetector.checkMockLocation: " + check.getResolved());
        assertEquals(false, check.getResolved().getBool("isMock"));
        assertNotNull(check.getResolved().getString("reason"));

        // Destroying the activity shuts each plugin's queue: no new call is taken.
        controller.destroy();
        // callPluginMethod wraps anything the plugin method throws in IllegalStateException, so
        // this passes for any exception the destroyed plugin raises.
        assertThrows(IllegalStateException.class, () -> activity.callPluginMethod(
            "AudioFileStorage", "inspect", new PluginCall(new JSObject().put("ref", ref))));
        assertThrows(IllegalStateException.class, () -> activity.callPluginMethod(
            "MockLocationDetector", "checkMockLocation", new PluginCall(new JSObject())));
    }
}
