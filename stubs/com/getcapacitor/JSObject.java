// Stand-in for Capacitor's JSObject (Capacitor's Android library needs AndroidX, which is not
// served here): a JSONObject whose puts and reads throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }

    /** Null for a missing or null key. */
    @Override
    public String getString(String key) {
        return isNull(key) ? null : optString(key);
    }

    public Boolean getBool(String key) {
        Object value = opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public JSObject getJSObject(String key) {
        Object value = opt(key);
        // A nested plain JSONObject gives null here, whereas Capacitor's JSObject copies it into a
        // JSObject.
        return value instanceof JSObject ? (JSObject) value : null;
    }
}
