// Stand-in for the MapLibre Android SDK, whose native renderer cannot run on a JVM (see README).
package org.maplibre.android.maps

import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolygonOptions
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.storage.FileSource

class UiSettings {
    var isCompassEnabled = false
    var isLogoEnabled = false
    var isAttributionEnabled = false
}

class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    /** The style URL as fetched, after FileSource's resource transform. */
    var styleUrl: String? = null
        private set
    val polygons = mutableListOf<PolygonOptions>()
    val markers = mutableListOf<MarkerOptions>()
    var camera: CameraUpdate? = null
        private set
    var animated = false
        private set

    /**
     * Calls onStyleLoaded at once, inside this call; the SDK does so only after fetching and
     * parsing the style.
     */
    fun setStyle(url: String, onStyleLoaded: () -> Unit) {
        styleUrl = FileSource.getInstance(view.context).transform(STYLE, url)
        onStyleLoaded()
    }

    fun addPolygon(options: PolygonOptions) { polygons += options }
    fun addMarker(options: MarkerOptions) { markers += options }

    /** Bounds cannot be fitted into a view that has no size yet. */
    fun animateCamera(update: CameraUpdate) {
        check(update.bounds == null || view.width > 0 && view.height > 0) { "the map view has no size" }
        camera = update; animated = true
    }

    fun moveCamera(update: CameraUpdate) { camera = update; animated = false }

    private companion object {
        const val STYLE = 1
    }
}
