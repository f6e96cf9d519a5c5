// Stand-in for Capacitor's Plugin base class: BridgeActivity hands it the context and starts it.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        // Returns the activity set in onCreate, whereas Capacitor's Plugin asks its bridge for the
        // context.
        return context;
    }

    /** Called once the plugin has its context. */
    public void load() {}

    /** Called when the activity that holds the plugin is destroyed. */
    protected void handleOnDestroy() {}
}
