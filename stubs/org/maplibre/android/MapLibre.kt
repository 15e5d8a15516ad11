// Stand-in for the MapLibre Android SDK, whose native renderer cannot run on a JVM (see README).
package org.maplibre.android

import android.content.Context

enum class WellKnownTileServer { MapLibre }

class MapLibre private constructor(val context: Context, val apiKey: String?, val tileServer: WellKnownTileServer) {
    companion object {
        private var instance: MapLibre? = null

        /** The setup made for this application, or null; a new application (a new test) starts with none. */
        fun configured(context: Context): MapLibre? = instance?.takeIf { it.context === context.applicationContext }

        @JvmStatic
        fun getInstance(context: Context, apiKey: String?, tileServer: WellKnownTileServer): MapLibre =
            MapLibre(context.applicationContext, apiKey, tileServer).also { instance = it }
    }
}
