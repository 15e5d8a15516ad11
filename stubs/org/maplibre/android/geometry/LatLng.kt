// Stand-in for the MapLibre Android SDK, whose native renderer cannot run on a JVM (see README).
package org.maplibre.android.geometry

/**
 * Unchecked; the SDK's LatLng rejects NaN and latitudes past ±90.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val latitudeNorth: Double, val latitudeSouth: Double, val longitudeEast: Double, val longitudeWest: Double) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        fun build(): LatLngBounds = LatLngBounds(points.maxOf { it.latitude }, points.minOf { it.latitude },
            points.maxOf { it.longitude }, points.minOf { it.longitude })
    }
}
