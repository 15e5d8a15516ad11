/*
 * Drives BranchMapActivity under Robolectric with the Intent extras the app sends, then checks
 * what it shows. The checks cover the Persian text panel with its colours and right-to-left
 * layout, the MapLibre setup and Neshan key handling, the circles, markers and camera on the map,
 * and the order of MapView lifecycle calls. Every test goes through launch, which brings the
 * activity to resumed and drains the main looper, so the map callback posted by getMapAsync has
 * run before any assertion. Text views are found by walking the content tree, so status and meta
 * depend on the panel's view order. Map assertions read what MapView and MapLibreMap recorded.
 */
package ir.torrolor.attendance

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_ACCURACY_M
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_BRANCH_LATITUDE
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_BRANCH_LONGITUDE
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_BRANCH_NAME
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_DISTANCE_M
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_EMPLOYEE_LATITUDE
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_EMPLOYEE_LONGITUDE
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_MOCKED
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_RADIUS_M
import ir.torrolor.attendance.BranchMapActivity.Companion.EXTRA_STATUS
import kotlin.math.cos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.MapLibre
import org.maplibre.android.WellKnownTileServer
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView
import org.maplibre.android.storage.FileSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Each test opens the screen as the app does. mcc998 builds it with a blank map key, mcc999 with "test-key". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "mcc999")
class BranchMapActivityTest {
    /**
     * A getter, not a stored value, so it reads the application of the test now running, which
     * MapLibre.configured and FileSource.getInstance compare against.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val branch = LatLng(35.7219, 51.3347)
    // About 1 km north-east of the branch, far outside its 120 m radius.
    private val employee = LatLng(35.73, 51.344)
    /**
     * Extras for a valid screen with no name, status, distance or mocked flag. Tests append their
     * own pairs after these, and putExtra replaces an earlier value of the same name, so a later
     * pair wins, as EXTRA_ACCURACY_M 14.6 does.
     */
    private val valid = arrayOf<Pair<String, Any>>(EXTRA_BRANCH_LATITUDE to branch.latitude, EXTRA_BRANCH_LONGITUDE to branch.longitude,
        EXTRA_EMPLOYEE_LATITUDE to employee.latitude, EXTRA_EMPLOYEE_LONGITUDE to employee.longitude,
        EXTRA_RADIUS_M to 120.0, EXTRA_ACCURACY_M to 0.4)

    private fun launch(vararg extras: Pair<String, Any>): ActivityController<BranchMapActivity> {
        val intent = Intent(app, BranchMapActivity::class.java)
        // Only String, Double and Boolean values are put; a pair of any other type is left out of
        // the Intent without error.
        for ((name, value) in extras) when (value) {
            is String -> intent.putExtra(name, value)
            is Double -> intent.putExtra(name, value)
            is Boolean -> intent.putExtra(name, value)
        }
        // setup runs create, start, post-create, resume and visible; idling the main looper then
        // runs the posted onMapReady, so the map is filled before the test reads it.
        return Robolectric.buildActivity(BranchMapActivity::class.java, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun ActivityController<*>.views() = get().findViewById<View>(android.R.id.content)!!.tree()
    private fun ActivityController<*>.texts() = views().filterIsInstance<TextView>()
    // Counted from the end: the status line, the distance and accuracy lines, the note, the close button.
    private val ActivityController<*>.status get() = texts().let { it[it.size - 4] }
    /**
     * The distance and accuracy text; with no distance extra it holds only the accuracy line.
     */
    private val ActivityController<*>.meta get() = texts().let { it[it.size - 3].text.toString() }
    /**
     * single fails the test if the screen holds no MapView or more than one.
     */
    private val ActivityController<*>.mapView get() = views().filterIsInstance<MapView>().single()

    @Test
    fun resultPanelShowsTitleNameStatusAndLinesRightToLeft() {
        // Worked numbers: accuracy 14.6 loses its fraction and shows as ۱۴, distance -3.0 shows as
        // ۰, and all digits are Persian.
        val screen = launch(*valid, EXTRA_BRANCH_NAME to "شعبه مرکزی", EXTRA_STATUS to "inside",
            EXTRA_DISTANCE_M to -3.0, EXTRA_ACCURACY_M to 14.6)
        val texts = screen.texts()
        assertEquals("محدوده واقعی شعبه", texts[0].text)
        assertEquals("شعبه مرکزی", texts[1].text)
        assertEquals("داخل محدوده شعبه", screen.status.text)
        assertEquals("#36E0B1", hex(screen.status.currentTextColor))
        assertEquals("فاصله از مرکز شعبه: حدود ۰ متر\nدقت GPS: حدود ۱۴ متر", screen.meta)
        assertEquals(View.LAYOUT_DIRECTION_RTL, texts[0].layoutDirection)
    }

    @Test
    fun statusLineFollowsStatusWithMockedOverridingIt() {
        // Expected both for status mocked and for any status once EXTRA_MOCKED is true, as the
        // last entry shows with inside.
        val mocked = "موقعیت شبیه‌سازی‌شده قابل قبول نیست" to "#FF6B75"
        mapOf(
            ("inside" to false) to ("داخل محدوده شعبه" to "#36E0B1"),
            ("accuracy_margin" to false) to ("نزدیک مرز محدوده؛ دقت GPS مؤثر است" to "#FFD27D"),
            ("outside" to false) to ("خارج از محدوده شعبه" to "#FF6B75"),
            ("unknown" to false) to ("وضعیت محدوده نامشخص است" to "#8FA6BD"),
            ("mocked" to false) to mocked,
            ("inside" to true) to mocked,
        ).forEach { (given, expected) ->
            val status = launch(*valid, EXTRA_STATUS to given.first, EXTRA_MOCKED to given.second).status
            // The failure message names the status and flag pair being checked.
            assertEquals(given.toString(), expected, status.text to hex(status.currentTextColor))
        }
    }

    @Test
    fun blankNameFallsBackAndMissingLineIsLeftOut() {
        // A name of only spaces counts as blank, so both the panel name and the branch marker
        // title fall back to شعبه. With no distance extra, meta is just the accuracy line, where
        // 0.4 shows as ۰.
        val screen = launch(*valid, EXTRA_BRANCH_NAME to "  ")
        assertEquals("شعبه", screen.texts()[1].text)
        assertEquals("شعبه", screen.mapView.map.markers[0].title)
        assertEquals("دقت GPS: حدود ۰ متر", screen.meta)
    }

    @Test
    @Config(qualifiers = "mcc998")
    fun withoutKeyShowsMessageAndMakesNoMap() {
        // With a blank key the map area is a message text instead of a MapView, and the status
        // line is replaced in red by the missing-key text. The distance still shows, 81.4 as ۸۱,
        // and MapLibre is never configured.
        val screen = launch(*valid, EXTRA_DISTANCE_M to 81.4)
        assertEquals("نقشه برای این نسخه پیکربندی نشده است.", screen.texts()[2].text)
        assertEquals("کلید نقشه نشان برای این نسخه تنظیم نشده است.", screen.status.text)
        assertEquals("#FF6B75", hex(screen.status.currentTextColor))
        assertEquals("فاصله از مرکز شعبه: حدود ۸۱ متر\nدقت GPS: حدود ۰ متر", screen.meta)
        assertTrue(screen.views().none { it is MapView })
        assertNull(MapLibre.configured(app))
        // Runs saving and teardown to show the activity gets through them with no MapView to
        // forward to.
        screen.saveInstanceState(Bundle()).pause().stop().destroy()
    }

    @Test
    fun keyConfiguresMapLibreAndIsAddedToNeshanRequests() {
        val map = launch(*valid).mapView.map
        assertEquals("test-key" to WellKnownTileServer.MapLibre, MapLibre.configured(app)!!.let { it.apiKey to it.tileServer })
        val files = FileSource.getInstance(app)
        assertEquals("test-key", files.apiKey)
        // styleUrl is recorded after the resource transform, so this key was appended by the
        // transform the activity installed.
        assertEquals("https://static.neshan.org/sdk/maplibre/styles/light.json?key=test-key", map.styleUrl)
        // Each pair is a request URL and what the transform returns. The key is appended with & to
        // https URLs on neshan.org or a subdomain, unless a key parameter already has a value; an
        // empty key= still gets one. http URLs, xneshan.org and other hosts pass unchanged.
        mapOf(
            "https://neshan.org/tiles/1.pbf?x=1" to "https://neshan.org/tiles/1.pbf?x=1&key=test-key",
            "https://api.neshan.org/a?key=" to "https://api.neshan.org/a?key=&key=test-key",
            "https://api.neshan.org/a?key=mine" to "https://api.neshan.org/a?key=mine",
            "http://api.neshan.org/a" to "http://api.neshan.org/a",
            "https://xneshan.org/a" to "https://xneshan.org/a",
            "https://example.org/a" to "https://example.org/a",
        ).forEach { (url, expected) -> assertEquals(expected, files.transform(2, url)) }
    }

    @Test
    fun drawsBranchAndEmployeeCirclesAndFramesBoth() {
        val view = launch(*valid, EXTRA_BRANCH_NAME to "شعبه مرکزی").mapView
        val map = view.map
        // onCreate must reach the MapView before getMapAsync; the entries after these two are
        // lifecycle calls.
        assertEquals(listOf("onCreate", "getMapAsync"), view.calls.take(2))
        assertEquals(listOf(true, true, true), map.uiSettings.run { listOf(isCompassEnabled, isLogoEnabled, isAttributionEnabled) })
        // 120 m at 111000 m per degree is about 0.001081° of latitude; longitude degrees shrink by
        // cos(35.72°), about 0.812, giving about 0.001331°.
        val latDegrees = 120 / 111_000.0
        val lngDegrees = latDegrees / cos(Math.toRadians(branch.latitude))
        val (branchCircle, employeeCircle) = map.polygons
        for (circle in map.polygons) {
            // 73 points: 72 steps of 5° plus a last point repeating the first to close the ring.
            // So point 0 lies due east of the centre and point 18, at 90°, due north.
            assertEquals(73, circle.points.size)
            assertEquals(circle.points.first().latitude, circle.points.last().latitude, 1e-12)
            assertEquals(circle.points.first().longitude, circle.points.last().longitude, 1e-12)
        }
        assertEquals(branch.longitude + lngDegrees, branchCircle.points[0].longitude, 1e-9)
        assertEquals(branch.latitude + latDegrees, branchCircle.points[18].latitude, 1e-9)
        // Formatted with all eight digits because hex would drop the alpha byte.
        assertEquals("#E600D8D6", "#%08X".format(branchCircle.strokeColor))
        // An accuracy under a metre is still drawn as a 1 m circle.
        assertEquals(employee.latitude + 1 / 111_000.0, employeeCircle.points[18].latitude, 1e-9)
        // Two markers in order, branch then employee, each read as position, title and snippet.
        // The branch snippet carries radius 120 in Persian digits, and the employee's carries the
        // 0.4 m accuracy as ۰.
        assertEquals(listOf(branch, "شعبه مرکزی", "مرکز شعبه · شعاع ۱۲۰ متر", employee, "موقعیت فعلی شما", "دقت GPS حدود ۰ متر"),
            map.markers.flatMap { listOf(it.position, it.title, it.snippet) })
        // Arguments are north, south, east, west. The employee lies north-east of the branch, so
        // the north and east edges are the employee's position itself and the south and west edges
        // are the branch circle's far side.
        val bounds = LatLngBounds(employee.latitude, branch.latitude - latDegrees, employee.longitude, branch.longitude - lngDegrees)
        assertEquals(bounds.toString(), map.camera!!.bounds.toString())
        // The bounds are fitted with 52 px padding by animateCamera, not moveCamera.
        assertEquals(52 to true, map.camera!!.padding to map.animated)
    }

    @Test
    @Config(qualifiers = "mcc999-w100dp-h100dp")
    fun cameraFallsBackToBranchWhenBoundsCannotBeShown() {
        val map = launch(*valid).mapView.map
        // On a 100 by 100 dp screen the framed bounds are not used; the camera goes to the branch
        // itself at zoom 16, and both circles are still drawn.
        assertEquals(CameraUpdate(target = branch, zoom = 16.0), map.camera)
        assertEquals(2, map.polygons.size)
    }

    @Test
    fun invalidLocationReplacesStatusAndDrawsNothing() {
        // Each case breaks one value of the valid set: a NaN longitude, a latitude past 90, a
        // longitude past -180, a zero radius, a negative accuracy. Coming last, it replaces the
        // valid extra of that name.
        listOf(EXTRA_EMPLOYEE_LONGITUDE to Double.NaN, EXTRA_BRANCH_LATITUDE to 90.5, EXTRA_EMPLOYEE_LONGITUDE to -180.5,
            EXTRA_RADIUS_M to 0.0, EXTRA_ACCURACY_M to -5.0).forEach { broken ->
            val screen = launch(*valid, EXTRA_STATUS to "inside", broken)
            // The extra's name is the failure message. The status is forced to the
            // invalid-location text in red even though inside was sent.
            assertEquals(broken.first, "اطلاعات موقعیت برای نمایش نقشه معتبر نیست." to "#FF6B75",
                screen.status.text to hex(screen.status.currentTextColor))
            val map = screen.mapView.map
            // No style is requested and nothing is drawn or framed, although the MapView still
            // exists.
            assertTrue(map.styleUrl == null && map.polygons.isEmpty() && map.markers.isEmpty() && map.camera == null)
        }
    }

    @Test
    fun closeButtonFinishes() {
        val screen = launch(*valid)
        // The close button is the last TextView in the tree, since a Button is a TextView.
        screen.texts().last().performClick()
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun mapViewFollowsActivityLifecycle() {
        val screen = launch(*valid)
        val view = screen.mapView
        screen.saveInstanceState(Bundle())
        // Called on the activity as the system would; the recorded list shows it reached the
        // MapView.
        screen.get().onLowMemory()
        screen.pause().stop().destroy()
        // The activity forwards each callback to its MapView in this order, after the two setup
        // calls.
        assertEquals(listOf("onCreate", "getMapAsync", "onStart", "onResume", "onSaveInstanceState", "onLowMemory", "onPause", "onStop", "onDestroy"),
            view.calls)
    }
}
