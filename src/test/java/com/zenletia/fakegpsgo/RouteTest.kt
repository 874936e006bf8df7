/*
 * Robolectric tests that drive the main map screen the way a user would, through the Screens
 * helpers: open MainActivity, click views by id, dispatch taps on the map view, then read the
 * GoogleMap's markers, polylines and camera target. Generated routes appear later, so those checks
 * poll with waitUntil, which idles the main looper up to 50 times, 100 ms apart, and returns false
 * after about 5 s. Other tests check what persists: the chosen speed preference, LocationPosition
 * rows read through RushSearch, and the map's start position. A second openMainScreen in the same
 * test shows what a reopened screen restores.
 */
package com.zenletia.fakegpsgo

import android.app.AppOpsManager
import android.content.Context
import android.location.LocationManager
import android.os.Process
import co.uk.rushorm.core.RushSearch
import com.zenletia.fakegpsgo.Screens.app
import com.zenletia.fakegpsgo.Screens.click
import com.zenletia.fakegpsgo.Screens.map
import com.zenletia.fakegpsgo.Screens.openMainScreen
import com.zenletia.fakegpsgo.Screens.tapMap
import com.zenletia.fakegpsgo.Screens.waitUntil
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.models.LocationPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DirectionsServer

@RunWith(RobolectricTestRunner::class)
class RouteTest {

    @Before
    fun setUp() {
        DirectionsServer.start()
    }

    @Test
    fun generateRouteDrawsTheDirectionsRouteBetweenTwoTaps() {
        val activity = openMainScreen()
        val map = map(activity)
        click(activity, R.id.vGenerateRoute)
        tapMap(activity, 100f, 100f)
        tapMap(activity, 200f, 250f)
        // If no polyline shows up within about 5 s, waitUntil returns false and the assertion
        // fails instead of the test hanging.
        assertTrue(waitUntil { map.polylines.isNotEmpty() })
        val line = map.polylines[0].points
        // Exactly two points: the expected line runs straight from the first tap to the second,
        // and its ends sit on the two markers.
        assertEquals(2, line.size)
        assertEquals(line.first(), map.markers[0].position)
        assertEquals(line.last(), map.markers[1].position)
        // On screen x grows rightward and y downward, so the tap at (100, 100) is up and left of
        // (200, 250); the assertion expects that point to be north-west of the second one: greater
        // latitude, smaller longitude.
        assertTrue(line.first().latitude > line.last().latitude && line.first().longitude < line.last().longitude)
    }

    @Test
    fun generateRouteWithoutRouteShowsTheNoRouteToast() {
        val activity = openMainScreen()
        click(activity, R.id.vGenerateRoute)
        tapMap(activity, 100f, 100f)
        // Both taps hit the same pixel, so start and end coincide; the test expects the no-route
        // toast and no line at all.
        tapMap(activity, 100f, 100f)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.not_route_available) })
        assertTrue(map(activity).polylines.isEmpty())
    }

    @Test
    fun routeNeedsTheMockLocationApp() {
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // MODE_ERRORED for OPSTR_MOCK_LOCATION, for this uid and package, makes the app look as if
        // it were not allowed to mock locations.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val activity = openMainScreen()
        click(activity, R.id.vGenerateRoute)
        assertEquals(app.getString(R.string.mock_location_required), Screens.dialogText(R.id.alertTitle))
        tapMap(activity, 100f, 100f)
        // After the refusal dialog, a map tap must not start a route, so no marker appears.
        assertTrue(map(activity).markers.isEmpty())
    }

    @Test
    fun customRouteAddsAPointEachTap() {
        val activity = openMainScreen()
        val map = map(activity)
        click(activity, R.id.vCustomRoute)
        tapMap(activity, 100f, 100f)
        tapMap(activity, 150f, 100f)
        tapMap(activity, 150f, 200f)
        assertEquals(3, map.markers.size)
        assertEquals(1, map.polylines.size)
        // In custom mode the single polyline's points equal the marker positions in tap order:
        // three taps, three markers, one three-point line.
        assertEquals(map.markers.map { it.position }, map.polylines[0].points)
    }

    @Test
    fun speedButtonsHighlightOneAndStoreIt() {
        val activity = openMainScreen()
        click(activity, R.id.vFast)
        // The preference holds the key name of the chosen speed, not a number.
        assertEquals("PREF_FAST_VELOCITY", PreferencesUtils.getString(app, PreferencesUtils.PREF_VELOCITY_SELECTED))
        // createdFromResId names the drawable resource a view's background was inflated from, so
        // it shows which button is highlighted.
        val background = { id: Int -> shadowOf(activity.findViewById<android.view.View>(id).background).createdFromResId }
        assertEquals(R.drawable.circle_bottom_selected, background(R.id.vFast))
        assertEquals(R.drawable.circle_bottom, background(R.id.vSlow))
        // A freshly opened screen reads the stored choice and highlights vFast again.
        val again = openMainScreen()
        assertEquals(R.drawable.circle_bottom_selected, shadowOf(again.findViewById<android.view.View>(R.id.vFast).background).createdFromResId)
    }

    @Test
    fun storedRouteIsRedrawnWhenTheMapScreenReopens() {
        val activity = openMainScreen()
        click(activity, R.id.vCustomRoute)
        tapMap(activity, 100f, 100f)
        tapMap(activity, 100f, 140f)
        click(activity, R.id.fabAction)
        // Two taps must store more than two LocationPosition rows, so the saved route holds more
        // points than there were taps.
        val stored = RushSearch().find(LocationPosition::class.java)
        assertTrue(stored.size > 2)
        val map = map(openMainScreen())
        // The reopened screen marks only the two ends, while its polyline has one point for each
        // stored row.
        assertEquals(2, map.markers.size)
        assertEquals(stored.size, map.polylines[0].points.size)
    }

    @Test
    fun everyFourthRouteShowsAnInterstitial() {
        val activity = openMainScreen()
        // Counts the "InterstitialAd" log lines that InterstitialAd.show writes; ShadowLog keeps
        // them across rounds, so the count is cumulative.
        val shown = { org.robolectric.shadows.ShadowLog.getLogsForTag("InterstitialAd").size }
        for (route in 1..4) {
            click(activity, R.id.vGenerateRoute)
            tapMap(activity, 100f, 100f)
            // The end tap moves down by the round number in pixels, so no two rounds ask for the
            // same route.
            tapMap(activity, 120f, 100f + route)
            assertTrue(waitUntil { map(activity).polylines.isNotEmpty() })
            // Rounds 1 to 3 show no interstitial; the fourth route shows exactly one.
            assertEquals(if (route < 4) 0 else 1, shown())
        }
    }

    @Test
    fun setLocationDialogAddsAMarkerAndKeepsTheLastGoodText() {
        val activity = openMainScreen()
        val map = map(activity)
        click(activity, R.id.ivSelectLocation)
        val input = Screens.latestDialog().findViewById<android.widget.EditText>(R.id.etGoToLocation)!!
        // The dialog starts with the fallback coordinates, the same point the map uses when there
        // is no GPS fix.
        assertEquals("40.783041, -73.965140", input.text.toString())
        input.setText("abc")
        // "abc" does not parse: a toast asks for a valid location and the dialog stays open.
        Screens.latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.please_enter_a_valid_location), ShadowToast.getTextOfLatestToast())
        assertTrue(Screens.latestDialog().isShowing)
        input.setText("40.7, -73.9")
        Screens.latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // A valid "lat, lng" text closes the dialog, adds a marker there and moves the camera to
        // it.
        assertTrue(!Screens.latestDialog().isShowing)
        assertEquals(com.google.android.gms.maps.model.LatLng(40.7, -73.9), map.markers.last().position)
        assertEquals(com.google.android.gms.maps.model.LatLng(40.7, -73.9), map.cameraTarget)
        click(activity, R.id.ivSelectLocation)
        // Reopening the dialog shows the last accepted text, "40.7, -73.9", not the rejected
        // "abc".
        assertEquals("40.7, -73.9", Screens.latestDialog().findViewById<android.widget.EditText>(R.id.etGoToLocation)!!.text.toString())
    }

    @Test
    fun mapScreenStartsAtTheLastGpsFixOrTheFallback() {
        // With no last known GPS location, the camera starts at the fallback point 40.783041,
        // -73.96514.
        assertEquals(com.google.android.gms.maps.model.LatLng(40.783041, -73.96514), map(openMainScreen()).cameraTarget)
        val fix = android.location.Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35 }
        // Once the GPS provider has a last known location, a newly opened screen centres there
        // instead.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        assertEquals(com.google.android.gms.maps.model.LatLng(48.85, 2.35), map(openMainScreen()).cameraTarget)
        val activity = openMainScreen()
        val searched = com.google.android.gms.maps.model.LatLng(35.68, 139.76)
        // A MapFragment built with a LatLng starts at that point, and that point carries the only
        // marker.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, com.zenletia.fakegpsgo.ui.fragments.MapFragment.newInstance(searched)).commitNow()
        val map = map(activity)
        assertEquals(searched, map.cameraTarget)
        assertEquals(searched, map.markers.single().position)
    }
}
