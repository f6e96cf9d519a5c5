// Stand-in for Capacitor's BridgeActivity: creates the registered plugins, hands them the
// activity's context and starts them, and takes calls in the web layer's stead, by plugin and
// method name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create " + pluginClass.getName(), error);
            }
            plugin.context = this;
            plugin.load();
            plugins.add(plugin);
        }
    }

    /**
     * Invokes the @PluginMethod methodName of the plugin named pluginName with the call; an unknown
     * plugin or method rejects the call with UNIMPLEMENTED.
     */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        for (Plugin plugin : plugins) {
            if (!plugin.getClass().getAnnotation(CapacitorPlugin.class).name().equals(pluginName)) {
                continue;
            }
            try {
                Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
                if (method.isAnnotationPresent(PluginMethod.class)) {
                    // The method runs on the caller's thread, and anything it throws comes back
                    // wrapped in IllegalStateException. Capacitor's bridge instead runs plugin
                    // methods on its own background thread.
                    method.invoke(plugin, call);
                    return;
                }
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(pluginName + "." + methodName + " failed", error);
            }
        }
        call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }
}
