// Stand-in for the MapLibre Android SDK, whose native renderer cannot run on a JVM (see README).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

/** Either bounds fitted with a padding in pixels, or a target at a zoom. */
data class CameraUpdate(val bounds: LatLngBounds? = null, val padding: Int = 0, val target: LatLng? = null, val zoom: Double? = null)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds = bounds, padding = padding)

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double) = CameraUpdate(target = target, zoom = zoom)
}
