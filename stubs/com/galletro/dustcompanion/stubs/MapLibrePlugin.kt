/*
 * Part of the stand-in for MapLibre's native core: MapLibre keeps process-wide singletons
 * (MapLibre, FileSource, ConnectivityReceiver, OfflineManager) that would carry one test's
 * application into the next in this JVM. This plugin clears them before each test's application
 * starts, together with the stand-ins' own switches.
 */
package com.galletro.dustcompanion.stubs

import org.maplibre.android.MapLibre
import org.maplibre.android.net.ConnectivityReceiver
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.storage.FileSource
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.ReflectionHelpers

class MapLibrePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ReflectionHelpers.setStaticField(MapLibre::class.java, "INSTANCE", null)
        ReflectionHelpers.setStaticField(FileSource::class.java, "INSTANCE", null)
        ReflectionHelpers.setStaticField(ConnectivityReceiver::class.java, "INSTANCE", null)
        ReflectionHelpers.setStaticField(OfflineManager::class.java, "instance", null)
        ShadowNativeMapView.failingStyle = null
        TileHost.hold = null
    }
}
