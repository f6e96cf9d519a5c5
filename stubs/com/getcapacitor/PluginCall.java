// Stand-in for Capacitor's PluginCall: one call from the web layer, with its data; whoever made the
// call can wait for it to settle and read what it was resolved or rejected with.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
    private final JSObject data;
    private final CountDownLatch settled = new CountDownLatch(1);
    private JSObject resolved;
    private String errorMessage;
    private String errorCode;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getObject(String key) {
        return data.getJSObject(key);
    }

    public void resolve(JSObject value) {
        // This only records the value and wakes the waiters, whereas Capacitor's PluginCall sends
        // the result to the web layer.
        resolved = value;
        settled.countDown();
    }

    public void reject(String message, String code) {
        errorMessage = message;
        errorCode = code;
        settled.countDown();
    }

    /** True once the call has been resolved or rejected within the timeout. */
    public boolean awaitSettled(long timeout, TimeUnit unit) throws InterruptedException {
        return settled.await(timeout, unit);
    }

    public JSObject getResolved() {
        return resolved;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
