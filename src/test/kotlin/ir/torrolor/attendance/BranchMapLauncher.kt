/*
 * Runs BranchMapActivity once under Robolectric from -D system properties and prints what it
 * shows. That covers each text with its colour, whether a MapView appeared, and the map's recorded
 * style URL, polygons, markers, UI settings and camera. It then presses close, tears the activity
 * down and prints the MapView's recorded calls. tree and hex are shared with
 * BranchMapActivityTest.
 */
package ir.torrolor.attendance

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import ir.torrolor.attendance.BranchMapActivity.Companion as Extra
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** This view and all below it, in screen order. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

/**
 * Keeps only the low 24 bits, so alpha is dropped: 0xE600D8D6 prints as #00D8D6.
 */
fun hex(color: Int) = "#%06X".format(color and 0xFFFFFF)

/**
 * The start: opens BranchMapActivity as the app does, with an Intent whose extras are the -D properties
 * named as the EXTRA_* values (one not given is not sent), and prints what the screen shows.
 * mvn -q test -Dtest=BranchMapLauncher -Dbranch_latitude=35.7 ...
 */
@RunWith(RobolectricTestRunner::class)
class BranchMapLauncher {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), BranchMapActivity::class.java).apply {
            for (name in listOf(Extra.EXTRA_STATUS, Extra.EXTRA_BRANCH_NAME)) System.getProperty(name)?.let { putExtra(name, it) }
            for (name in listOf(Extra.EXTRA_BRANCH_LATITUDE, Extra.EXTRA_BRANCH_LONGITUDE, Extra.EXTRA_EMPLOYEE_LATITUDE,
                Extra.EXTRA_EMPLOYEE_LONGITUDE, Extra.EXTRA_RADIUS_M, Extra.EXTRA_ACCURACY_M, Extra.EXTRA_DISTANCE_M)
            ) System.getProperty(name)?.let { putExtra(name, it.toDouble()) }
            // toBoolean is true only for true in any letter case; any other text sends false.
            System.getProperty(Extra.EXTRA_MOCKED)?.let { putExtra(Extra.EXTRA_MOCKED, it.toBoolean()) }
        }
        val controller = Robolectric.buildActivity(BranchMapActivity::class.java, intent).setup()
        // Runs the posted onMapReady callback so the map is filled before printing.
        shadowOf(Looper.getMainLooper()).idle()
        val views = controller.get().findViewById<View>(android.R.id.content)!!.tree()
        views.filterIsInstance<TextView>().forEach { println("${hex(it.currentTextColor)} ${it.text}") }
        // firstOrNull, since with a blank key the screen has no MapView.
        val mapView = views.filterIsInstance<MapView>().firstOrNull()
        println("map area: " + if (mapView == null) "message, no MapView" else "MapView")
        mapView?.map?.run {
            println("requested: $styleUrl")
            polygons.forEach { println("polygon: ${it.points.size} points, first ${it.points.first()}, last ${it.points.last()}, " +
                "stroke #%08X, fill #%08X".format(it.strokeColor, it.fillColor)) }
            markers.forEach { println("marker: ${it.position} «${it.title}» «${it.snippet}»") }
            println("compass ${uiSettings.isCompassEnabled}, logo ${uiSettings.isLogoEnabled}, attribution ${uiSettings.isAttributionEnabled}")
            println("camera: $camera, animated $animated")
        }
        // single throws if the screen has no Button or more than one.
        views.filterIsInstance<Button>().single().performClick()
        controller.pause().stop().destroy()
        println("finished: ${controller.get().isFinishing}")
        println("MapView calls: ${mapView?.calls ?: "none"}")
    }
}
