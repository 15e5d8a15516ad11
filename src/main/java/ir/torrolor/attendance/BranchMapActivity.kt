/*
 * Shows where an employee stands relative to a branch's allowed circle, using coordinates, radius,
 * GPS accuracy, distance and a status code that arrive as intent extras. onCreate builds the whole
 * screen in code: a header, a map area and a bottom panel. updateText fills the panel from the
 * extras right away. When a Neshan map key is configured, MapLibre is set up first, the MapView is
 * created and forwarded the activity lifecycle, and onMapReady draws the branch circle, the
 * GPS-uncertainty circle and the markers. Without a key, a text message takes the map's place and
 * no map code runs.
 */
package ir.torrolor.attendance

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.maplibre.android.MapLibre
import org.maplibre.android.WellKnownTileServer
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolygonOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.OnMapReadyCallback
import org.maplibre.android.storage.FileSource

/**
 * Every map call goes through the nullable mapView, which stays null when no key is set, so all
 * lifecycle forwarding becomes a no-op in that case.
 */
class BranchMapActivity : Activity(), OnMapReadyCallback {

    private var mapView: MapView? = null
    private lateinit var statusView: TextView
    private lateinit var metaView: TextView
    /**
     * Formats whole meters with the fa-IR locale, so digits and grouping follow Persian
     * conventions rather than the device locale.
     */
    private val numberFormat = NumberFormat.getIntegerInstance(Locale("fa", "IR"))

    companion object {
        const val EXTRA_STATUS = "status"
        const val EXTRA_BRANCH_NAME = "branch_name"
        const val EXTRA_BRANCH_LATITUDE = "branch_latitude"
        const val EXTRA_BRANCH_LONGITUDE = "branch_longitude"
        const val EXTRA_EMPLOYEE_LATITUDE = "employee_latitude"
        const val EXTRA_EMPLOYEE_LONGITUDE = "employee_longitude"
        const val EXTRA_RADIUS_M = "radius_m"
        const val EXTRA_ACCURACY_M = "accuracy_m"
        const val EXTRA_DISTANCE_M = "distance_m"
        const val EXTRA_MOCKED = "mocked"

        private const val NESHAN_STYLE_URL = "https://static.neshan.org/sdk/maplibre/styles/light.json"
        // Number of segments per drawn circle; circlePoints emits one extra point so the ring
        // closes.
        private const val CIRCLE_SEGMENTS = 72
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(6, 20, 39)
        window.navigationBarColor = Color.rgb(6, 20, 39)
        buildUi(savedInstanceState)
    }

    private fun buildUi(savedInstanceState: Bundle?) {
        // A blank or whitespace-only resource trims to empty, and that disables every map feature
        // below.
        val mapKey = getString(R.string.neshan_android_map_key).trim()
        val hasKey = mapKey.isNotEmpty()
        if (hasKey) configureNeshanRuntime(mapKey)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(6, 20, 39))
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(14))
            setBackgroundColor(Color.rgb(11, 28, 51))
        }
        val title = TextView(this).apply {
            text = "محدوده واقعی شعبه"
            textSize = 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.RIGHT
        }
        val subtitle = TextView(this).apply {
            // A missing or blank branch name falls back to a generic label; onMapReady repeats the
            // same fallback for the marker title.
            text = intent.getStringExtra(EXTRA_BRANCH_NAME)?.takeIf { it.isNotBlank() } ?: "شعبه"
            textSize = 13f
            setTextColor(Color.rgb(143, 166, 189))
            gravity = Gravity.RIGHT
            setPadding(0, dp(4), 0, 0)
        }
        header.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        header.addView(subtitle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val mapFrame = FrameLayout(this)
        if (hasKey) {
            // The MapView is created only when a key exists; the else branch shows a red message
            // in the same frame instead.
            mapView = MapView(this).also { mapFrame.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        } else {
            mapFrame.addView(TextView(this).apply {
                text = "نقشه برای این نسخه پیکربندی نشده است."
                textSize = 14f
                setTextColor(Color.rgb(255, 107, 117))
                gravity = Gravity.CENTER
                setBackgroundColor(Color.rgb(7, 24, 43))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        mapFrame.addView(TextView(this).apply {
            text = "نقشه نشان"
            textSize = 10f
            setTextColor(Color.WHITE)
            setPadding(dp(8), dp(4), dp(8), dp(4))
            setBackgroundColor(Color.argb(190, 11, 28, 51))
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START or Gravity.BOTTOM).apply {
            setMarginStart(dp(10)); bottomMargin = dp(10)
        })
        // Height 0 with weight 1 lets the map frame take all the vertical space between the header
        // and the bottom panel.
        root.addView(mapFrame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(14), dp(18), dp(18))
            setBackgroundColor(Color.rgb(11, 28, 51))
        }
        statusView = TextView(this).apply {
            textSize = 15f
            gravity = Gravity.RIGHT
            setTypeface(typeface, Typeface.BOLD)
        }
        metaView = TextView(this).apply {
            textSize = 12f
            setTextColor(Color.rgb(244, 250, 255))
            gravity = Gravity.RIGHT
            setLineSpacing(0f, 1.25f)
            setPadding(0, dp(6), 0, dp(8))
        }
        val note = TextView(this).apply {
            text = "دایره فیروزه‌ای شعاع مجاز شعبه و دایره روشن میزان عدم‌قطعیت GPS گوشی را نشان می‌دهد. تصمیم نهایی ثبت تردد همچنان در سرور و طبق سیاست Wi‑Fi/GPS انجام می‌شود."
            textSize = 11f
            setTextColor(Color.rgb(143, 166, 189))
            gravity = Gravity.RIGHT
            setLineSpacing(0f, 1.25f)
        }
        val close = Button(this).apply {
            text = "بستن نقشه"
            setOnClickListener { finish() }
        }
        panel.addView(statusView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        panel.addView(metaView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        panel.addView(note, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        panel.addView(close, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { topMargin = dp(12) })
        root.addView(panel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setContentView(root)
        // updateText runs before the key check, so the distance and accuracy lines appear even
        // when the map is unavailable.
        updateText()

        if (!hasKey) {
            // Replaces the status text that updateText just set; metaView keeps its lines.
            statusView.text = "کلید نقشه نشان برای این نسخه تنظیم نشده است."
            statusView.setTextColor(Color.rgb(255, 107, 117))
            return
        }
        // MapView.onCreate has to run before getMapAsync. onMapReady later reads the extras again
        // instead of sharing state with updateText.
        mapView?.onCreate(savedInstanceState)
        mapView?.getMapAsync(this)
    }

    private fun configureNeshanRuntime(mapKey: String) {
        MapLibre.getInstance(applicationContext, mapKey, WellKnownTileServer.MapLibre)
        FileSource.getInstance(applicationContext).apply {
            setApiKey(mapKey)
            // Every resource URL the map loads passes through withNeshanKey, so style, tile and
            // sprite requests to Neshan hosts gain the key.
            setResourceTransform { _, url -> withNeshanKey(url, mapKey) }
        }
    }

    // Appends the map key to Neshan https requests that don't already carry one.
    private fun withNeshanKey(rawUrl: String, mapKey: String): String {
        if (!rawUrl.startsWith("https://")) return rawUrl
        // A URL that fails to parse is passed through unchanged instead of failing the map
        // request.
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return rawUrl
        val host = uri.host?.lowercase(Locale.ROOT) ?: return rawUrl
        // Accepts the bare domain and any subdomain; a lookalike host such as one ending in
        // "neshan.org.example" fails both tests.
        if (host != "neshan.org" && !host.endsWith(".neshan.org")) return rawUrl
        if (!uri.getQueryParameter("key").isNullOrBlank()) return rawUrl
        return uri.buildUpon().appendQueryParameter("key", mapKey).build().toString()
    }

    private fun updateText() {
        val rawStatus = intent.getStringExtra(EXTRA_STATUS).orEmpty()
        val mocked = intent.getBooleanExtra(EXTRA_MOCKED, false)
        val distance = intent.getDoubleExtra(EXTRA_DISTANCE_M, Double.NaN)
        val accuracy = intent.getDoubleExtra(EXTRA_ACCURACY_M, Double.NaN)

        // A mocked flag overrides every server status, so a mocked location with status "inside"
        // still shows the red rejection text. Unknown or missing statuses fall to the grey
        // "unknown" text.
        val (statusText, color) = if (mocked || rawStatus == "mocked") {
            "موقعیت شبیه‌سازی‌شده قابل قبول نیست" to Color.rgb(255, 107, 117)
        } else when (rawStatus) {
            "inside" -> "داخل محدوده شعبه" to Color.rgb(54, 224, 177)
            "accuracy_margin" -> "نزدیک مرز محدوده؛ دقت GPS مؤثر است" to Color.rgb(255, 210, 125)
            "outside" -> "خارج از محدوده شعبه" to Color.rgb(255, 107, 117)
            else -> "وضعیت محدوده نامشخص است" to Color.rgb(143, 166, 189)
        }
        statusView.text = statusText
        statusView.setTextColor(color)

        // Extras that are missing default to NaN and are skipped. When both are missing, the list
        // is empty and metaView shows an empty string.
        metaView.text = buildList {
            if (distance.isFinite()) add("فاصله از مرکز شعبه: حدود ${formatMeters(distance)} متر")
            if (accuracy.isFinite()) add("دقت GPS: حدود ${formatMeters(accuracy)} متر")
        }.joinToString("\n")
    }

    override fun onMapReady(map: MapLibreMap) {
        val branchLat = intent.getDoubleExtra(EXTRA_BRANCH_LATITUDE, Double.NaN)
        val branchLng = intent.getDoubleExtra(EXTRA_BRANCH_LONGITUDE, Double.NaN)
        val employeeLat = intent.getDoubleExtra(EXTRA_EMPLOYEE_LATITUDE, Double.NaN)
        val employeeLng = intent.getDoubleExtra(EXTRA_EMPLOYEE_LONGITUDE, Double.NaN)
        val radius = intent.getDoubleExtra(EXTRA_RADIUS_M, Double.NaN)
        val accuracy = intent.getDoubleExtra(EXTRA_ACCURACY_M, Double.NaN)
        val branchName = intent.getStringExtra(EXTRA_BRANCH_NAME)?.takeIf { it.isNotBlank() } ?: "شعبه"

        // Every coordinate must be finite and in range, and radius and accuracy must be positive.
        // If any check fails, the status text is overwritten and no style, shapes or camera move
        // are applied.
        if (!branchLat.validLatitude() || !employeeLat.validLatitude() ||
            !branchLng.validLongitude() || !employeeLng.validLongitude() ||
            !radius.isFinite() || radius <= 0 || !accuracy.isFinite() || accuracy <= 0
        ) {
            statusView.text = "اطلاعات موقعیت برای نمایش نقشه معتبر نیست."
            statusView.setTextColor(Color.rgb(255, 107, 117))
            return
        }

        val branchPoint = LatLng(branchLat, branchLng)
        val employeePoint = LatLng(employeeLat, employeeLng)

        map.uiSettings.isCompassEnabled = true
        map.uiSettings.isLogoEnabled = true
        map.uiSettings.isAttributionEnabled = true
        map.setStyle(NESHAN_STYLE_URL) {
            map.addPolygon(PolygonOptions()
                .addAll(circlePoints(branchLat, branchLng, radius))
                .strokeColor(Color.argb(230, 0, 216, 214))
                .fillColor(Color.argb(35, 0, 216, 214)))
            map.addMarker(MarkerOptions()
                .position(branchPoint)
                .title(branchName)
                .snippet("مرکز شعبه · شعاع ${formatMeters(radius)} متر"))

            // Accuracy is already known to be positive here; this raises sub-meter values, for
            // example 0.4 m, to a 1 m circle so the polygon does not collapse.
            map.addPolygon(PolygonOptions()
                .addAll(circlePoints(employeeLat, employeeLng, accuracy.coerceAtLeast(1.0)))
                .strokeColor(Color.argb(210, 244, 250, 255))
                .fillColor(Color.argb(24, 244, 250, 255)))
            map.addMarker(MarkerOptions()
                .position(employeePoint)
                .title("موقعیت فعلی شما")
                .snippet("دقت GPS حدود ${formatMeters(accuracy)} متر"))

            // Radius converted to degrees of latitude and longitude.
            val latDegrees = radius / 111_000.0
            // The 0.2 floor on the cosine caps the longitude stretch at 5 times. At latitude 60°
            // with radius 111 m, latDegrees is 0.001 and lngDegrees is 0.001/0.5 = 0.002.
            val lngDegrees = latDegrees / cos(Math.toRadians(branchLat)).coerceAtLeast(0.2)
            // The bounds hold the four compass points of the branch circle plus the employee, so
            // both the allowed area and the employee's position are framed together.
            val bounds = LatLngBounds.Builder()
                .include(branchPoint)
                .include(LatLng(branchLat + latDegrees, branchLng))
                .include(LatLng(branchLat - latDegrees, branchLng))
                .include(LatLng(branchLat, branchLng + lngDegrees))
                .include(LatLng(branchLat, branchLng - lngDegrees))
                .include(employeePoint)
                .build()
            try {
                // The 52 dp padding keeps the circle edges and markers away from the screen
                // border.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dp(52)))
            } catch (_: Throwable) {
                // If building or animating the bounds update throws, the camera centres on the
                // branch at zoom 16 instead.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(branchPoint, 16.0))
            }
        }
    }

    /**
     * Approximates a geodesic circle by offsetting lat/lng in degrees, using about 111 km per
     * degree of latitude scaled by cos(latitude) for longitude, with the same 0.2 floor as the
     * camera bounds. Index runs 0..72 inclusive, giving 73 points; the first and last both sit at
     * angle 0 and 2π, which closes the ring. At index 18 the angle is π/2, so the point lies due
     * north at lat + latD.
     */
    private fun circlePoints(lat: Double, lng: Double, radiusM: Double): List<LatLng> {
        val latD = radiusM / 111_000.0
        val lngD = latD / cos(Math.toRadians(lat)).coerceAtLeast(0.2)
        return (0..CIRCLE_SEGMENTS).map { index ->
            val angle = 2.0 * PI * index / CIRCLE_SEGMENTS
            LatLng(lat + sin(angle) * latD, lng + cos(angle) * lngD)
        }
    }

    /**
     * Start and resume reach the map after the activity; pause, stop and destroy reach the map
     * before the activity, mirroring the lifecycle order.
     */
    override fun onStart() { super.onStart(); mapView?.onStart() }
    override fun onResume() { super.onResume(); mapView?.onResume() }
    override fun onPause() { mapView?.onPause(); super.onPause() }
    override fun onStop() { mapView?.onStop(); super.onStop() }
    override fun onDestroy() { mapView?.onDestroy(); super.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); mapView?.onLowMemory() }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    private fun Double.validLatitude(): Boolean = isFinite() && this in -90.0..90.0
    private fun Double.validLongitude(): Boolean = isFinite() && this in -180.0..180.0
    /**
     * Negative values clamp to 0 and fractions are truncated, not rounded, so 12.9 m shows as 12.
     */
    private fun formatMeters(value: Double): String = numberFormat.format(value.coerceAtLeast(0.0).toLong())
    /**
     * Converts dp to pixels by truncating; at a density of 2.75, dp(18) gives 49.5, which becomes
     * 49 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
