/*
 * Robolectric tests of rules inside the app: how LocationUtils cuts a route into evenly spaced
 * points, how PreferencesUtils draws random accuracy and altitude from stored bounds, and when
 * JoystickService pushes a new mock location. Pushes are observed through the GPS provider's last
 * known location, which TestProviderShadow sets to a copy of each location the app posts. The
 * service runs by hand through Screens.runStartedService, and its stop intent is delivered the
 * same way.
 */
package com.zenletia.fakegpsgo

import com.google.android.gms.maps.model.LatLng
import com.zenletia.fakegpsgo.services.JoystickService
import com.zenletia.fakegpsgo.Screens.app
import com.zenletia.fakegpsgo.instrumentation.LocationUtils
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun segmentByDistanceCutsEachLegInTravelOrderWithoutTheLastPoint() {
        // Two legs of about 55 m and 33 m north, cut every 10 m.
        val route = listOf(LatLng(0.0, 0.0), LatLng(0.0005, 0.0), LatLng(0.0008, 0.0))
        // The test expects 5 points for the 55 m leg and 3 for the 33 m leg, 8 in all; each leg
        // starts with its own first point, so route[1] lands at index 5.
        val points = LocationUtils.segmentByDistance(route, 10)
        assertEquals(5 + 3, points.size)
        assertEquals(route[0], points[0])
        assertEquals(route[1], points[5])
        // Strictly rising latitudes mean the points keep travel order and no leg joint appears
        // twice.
        assertTrue(points.zipWithNext().all { (a, b) -> a.latitude < b.latitude })
        // The route's final point is not included: the last cut stays short of route[2].
        assertTrue(points.last().latitude < route[2].latitude)
    }

    @Test
    fun randomAccuracyAndAltitudeStayInTheirRangesEvenWhenSwapped() {
        PreferencesUtils.putString(app, PreferencesUtils.PREF_MIN_ACCURACY, "50")
        // Min 50 and max 10 are swapped; the draws must still fall between 10 and 49, so the
        // larger bound itself is never drawn.
        PreferencesUtils.putString(app, PreferencesUtils.PREF_MAX_ACCURACY, "10")
        PreferencesUtils.putString(app, PreferencesUtils.PREF_MIN_ALTITUDE, "7")
        // Equal bounds, 7 and 7, must give exactly 7 every time.
        PreferencesUtils.putString(app, PreferencesUtils.PREF_MAX_ALTITUDE, "7")
        repeat(200) {
            assertTrue(PreferencesUtils.getRandomAccuracy(app) in 10f..49f)
            assertEquals(7f, PreferencesUtils.getRandomAltitude(app))
        }
    }

    @Test
    fun poGoPushesTheLocationOnlyWhenItMovedOrTheAutoUpdateIntervalPassed() {
        // A push is recognised by the time of the GPS provider's last known location, since each
        // push stores a new copy.
        val gps = { Screens.gps()?.time }
        PreferencesUtils.setPointJoystick(app, 10.0, 20.0)
        JoystickService.start(app)
        // The joystick, with no pad held, keeps the mock position where it is.
        val service = Screens.runStartedService(JoystickService::class.java)
        assertTrue(Screens.waitUntil { gps() != null })
        val firstPush = gps()
        Thread.sleep(800)
        // With the default settings and the pad idle, 800 ms pass with no second push.
        assertEquals(firstPush, gps())

        PreferencesUtils.putString(app, PreferencesUtils.PREF_POKEMON_GO_INTERVAL, "1")
        PreferencesUtils.putBoolean(app, PreferencesUtils.PREF_POKEMON_GO_AUTO_UPDATE, true)
        // After auto update is switched on with interval "1", a later push must arrive within
        // waitUntil's 5 s.
        assertTrue(Screens.waitUntil { (gps() ?: 0) > firstPush!! })

        PreferencesUtils.putBoolean(app, PreferencesUtils.PREF_POKEMON_GO, false)
        PreferencesUtils.putBoolean(app, PreferencesUtils.PREF_POKEMON_GO_AUTO_UPDATE, false)
        val pushes = HashSet<Long>()
        // With PoGo and auto update off, pushes keep coming even without movement: at least 4
        // distinct times within about 5 s.
        Screens.waitUntil { gps()?.let { pushes.add(it) }; pushes.size >= 4 }
        assertTrue(pushes.size >= 4)
        JoystickService.stop(app)
        // stop starts the service again with a new intent; handing that intent to the running
        // controller as start id 2 lets the service act on it.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }
}
