/*
 * Capacitor bridge activity that registers the mock-location detector and audio file storage
 * plugins when it is created.
 */
package com.melledex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.melledex.app.audio.AudioFileStoragePlugin;
import com.melledex.app.mocklocation.MockLocationDetectorPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, because Capacitor builds the bridge there and
    // sees only plugins registered by then.
    registerPlugin(MockLocationDetectorPlugin.class);
    registerPlugin(AudioFileStoragePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
