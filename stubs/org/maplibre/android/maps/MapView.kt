// Stand-in for the MapLibre Android SDK, whose native renderer cannot run on a JVM (see README).
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.view.View
import org.maplibre.android.MapLibre

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    /** Every call the view received, in order. */
    val calls = mutableListOf<String>()
    val map = MapLibreMap(this)

    init {
        checkNotNull(MapLibre.configured(context)) { "MapLibre.getInstance must be called before a MapView is created" }
    }

    /**
     * Lifecycle calls only append their name; the SDK's MapView starts, pauses and frees its
     * renderer from them.
     */
    fun onCreate(savedInstanceState: Bundle?) { calls += "onCreate" }

    /** As in the SDK, the map is handed over later, once the view is on screen. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        calls += "getMapAsync"
        post { callback.onMapReady(map) }
    }

    fun onStart() { calls += "onStart" }
    fun onResume() { calls += "onResume" }
    fun onPause() { calls += "onPause" }
    fun onStop() { calls += "onStop" }
    fun onDestroy() { calls += "onDestroy" }
    fun onLowMemory() { calls += "onLowMemory" }
    fun onSaveInstanceState(outState: Bundle) { calls += "onSaveInstanceState" }
}
