// Stand-in for the MapLibre Android SDK, whose native renderer cannot run on a JVM (see README).
package org.maplibre.android.storage

import android.content.Context

class FileSource private constructor(private val context: Context) {
    fun interface ResourceTransformCallback {
        fun onURL(kind: Int, url: String): String
    }

    var apiKey: String? = null
        private set
    private var resourceTransform: ResourceTransformCallback? = null

    fun setApiKey(key: String?) { apiKey = key }

    fun setResourceTransform(callback: ResourceTransformCallback?) { resourceTransform = callback }

    /** The URL actually fetched for a request: every request the map makes passes through here. */
    fun transform(kind: Int, url: String): String = resourceTransform?.onURL(kind, url) ?: url

    companion object {
        private var instance: FileSource? = null

        @JvmStatic
        fun getInstance(context: Context): FileSource = instance?.takeIf { it.context === context.applicationContext }
            ?: FileSource(context.applicationContext).also { instance = it }
    }
}
