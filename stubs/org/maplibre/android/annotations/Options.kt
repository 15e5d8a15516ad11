// Stand-in for the MapLibre Android SDK, whose native renderer cannot run on a JVM (see README).
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class PolygonOptions {
    val points = mutableListOf<LatLng>()
    /**
     * Both colors default to 0 (fully transparent) in this stub, unlike the MapLibre SDK, whose
     * polygons default to black.
     */
    var strokeColor = 0
        private set
    var fillColor = 0
        private set

    fun addAll(points: Iterable<LatLng>): PolygonOptions = apply { this.points += points }
    fun strokeColor(color: Int): PolygonOptions = apply { strokeColor = color }
    fun fillColor(color: Int): PolygonOptions = apply { fillColor = color }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set

    fun position(position: LatLng): MarkerOptions = apply { this.position = position }
    fun title(title: String): MarkerOptions = apply { this.title = title }
    fun snippet(snippet: String): MarkerOptions = apply { this.snippet = snippet }
}
