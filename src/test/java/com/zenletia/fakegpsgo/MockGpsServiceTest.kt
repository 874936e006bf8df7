/*
 * Tests the route walk of MockGpsService, driven from the map screen. playRoute sets up a
 * two-point custom route and presses play. The tests then check the location moves along the
 * stored points, and that pause freezes it while resume continues. They also check the walk ends
 * at the last point and stop clears everything. A restart with no intent must resume the saved
 * state and obey the notification's actions. Without a route, play must only show a toast.
 */
package com.zenletia.fakegpsgo

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import co.uk.rushorm.core.RushSearch
import com.zenletia.fakegpsgo.Screens.app
import com.zenletia.fakegpsgo.Screens.click
import com.zenletia.fakegpsgo.Screens.gps
import com.zenletia.fakegpsgo.Screens.openMainScreen
import com.zenletia.fakegpsgo.Screens.runStartedService
import com.zenletia.fakegpsgo.Screens.tapMap
import com.zenletia.fakegpsgo.Screens.waitUntil
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.models.LocationPosition
import com.zenletia.fakegpsgo.services.JoystickService
import com.zenletia.fakegpsgo.services.MockGpsService
import com.zenletia.fakegpsgo.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MockGpsServiceTest {

    /**
     * Reads providers' last known locations, to compare them with the mock position.
     */
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * All notifications posted so far, read fresh on each use.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** A custom route of two taps about 50 m apart at zoom 15, then play. */
    private fun playRoute(activity: MainActivity) {
        // The service's resume on the map screen's start.
        runStartedService(MockGpsService::class.java)
        // Two taps 40 pixels apart vertically. The second is lower on screen, so the walk heads
        // south.
        click(activity, R.id.vCustomRoute)
        tapMap(activity, 100f, 100f)
        tapMap(activity, 100f, 140f)
        click(activity, R.id.fabAction)
    }

    @Test
    fun playWalksTheMockLocationAlongTheRouteThenPauseAndResume() {
        val activity = openMainScreen()
        playRoute(activity)
        // The travel points playRoute stored, in walking order.
        val points = RushSearch().find(LocationPosition::class.java)
        val service = runStartedService(MockGpsService::class.java)
        val actions = notifications.single().actions.map { it.title.toString() }
        // A running walk offers Stop first and Pause second.
        assertEquals(listOf("Stop", "Pause"), actions)

        // Waits until the mock location has moved south of the first point by more than 1e-6
        // degrees, about 0.1 m.
        assertTrue(waitUntil { gps() != null && gps()!!.latitude < points[0].latitude - 1e-6 })
        val location = gps()!!
        // Still north of the last point, so the walk is midway.
        assertTrue(location.latitude > points.last().latitude)
        // The network provider reports the same position, within about 1 m.
        assertEquals(location.latitude, locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!!.latitude, 1e-5)
        // Reported accuracy and altitude fall in fixed ranges.
        assertTrue(location.accuracy in 10f..49f && location.altitude in 3000.0..3499.0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vStop).visibility)

        // The play button now pauses, and the pause is delivered as the second start command.
        click(activity, R.id.fabAction)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(MockGpsService.ACTION_PAUSE, PreferencesUtils.getLastState(app))
        // Pausing keeps the stored travel points.
        assertEquals(points.size, RushSearch().find(LocationPosition::class.java).size)
        // Waits out any tick already under way, then expects the position to hold across 600 ms of
        // ticks.
        Thread.sleep(300)
        val pausedAt = PreferencesUtils.getLastMockPosition(app)
        Thread.sleep(600)
        assertEquals(pausedAt, PreferencesUtils.getLastMockPosition(app))

        // Pressing again resumes, and the walk must continue south past the paused position.
        click(activity, R.id.fabAction)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        assertTrue(waitUntil { PreferencesUtils.getLastMockPosition(app).latitude < pausedAt.latitude })
        // Stopped, so that its timers end with the test.
        MockGpsService.stop(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 4)
    }

    @Test
    fun theWalkEndsAtTheLastPointAndTheServiceStopsItself() {
        val activity = openMainScreen()
        // A speed of 40 makes the roughly 50 m route finish within a few ticks.
        PreferencesUtils.putString(app, "PREF_SLOW_VELOCITY", "40")
        playRoute(activity)
        val last = RushSearch().find(LocationPosition::class.java).last()
        val service = runStartedService(MockGpsService::class.java)
        // The service stops itself after reaching the last point.
        assertTrue(waitUntil { shadowOf(service.get()).isStoppedBySelf })
        Screens.idle()
        assertEquals(MockGpsService.ACTION_STOP, PreferencesUtils.getLastState(app))
        // The walk ends within one step (half the speed) of the last point.
        assertEquals(last.latitude, PreferencesUtils.getLastMockPosition(app).latitude, 20 / 111320.0)
        // Ending the walk deletes the travel points, and the screen offers route generation again.
        assertEquals(0, RushSearch().find(LocationPosition::class.java).size)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vGenerateRoute).visibility)
    }

    @Test
    fun stopClearsThePointsAndTheNotification() {
        val activity = openMainScreen()
        playRoute(activity)
        val service = runStartedService(MockGpsService::class.java)
        // Paused first, so that no timer tick is under way when stop comes.
        click(activity, R.id.fabAction)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        Thread.sleep(300)
        // Stop goes to MockGpsService, which in turn starts JoystickService, checked next.
        click(activity, R.id.vStop)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        assertEquals(JoystickService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Screens.idle()
        // Stop resets the travel index, deletes the points, cancels the notification and clears
        // the map.
        assertEquals(0, RushSearch().find(LocationPosition::class.java).size)
        assertEquals(0, PreferencesUtils.getIndexTravel(app))
        assertTrue(notifications.isEmpty())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vStop).visibility)
        assertTrue(Screens.map(activity).markers.isEmpty())
    }

    @Test
    fun startWithNoActionResumesTheSavedStateAndNotificationActionsDriveIt() {
        val activity = openMainScreen()
        playRoute(activity)
        // Android ends the task and the service, then restarts the sticky service with no intent.
        runStartedService(MockGpsService::class.java).get().onTaskRemoved(Intent())
        // Builds the service with a null intent, as a sticky restart would, so it must resume the
        // saved running state.
        val service = Robolectric.buildService(MockGpsService::class.java, null).create().startCommand(0, 1)
        assertEquals("Fake GPS is running", shadowOf(notifications.single()).contentTitle)
        assertTrue(waitUntil { gps() != null })

        // Delivers the Pause action's saved intent directly, as tapping it would.
        val pause = notifications.single().actions[1].actionIntent
        val pauseIntent = shadowOf(pause).savedIntent
        service.withIntent(pauseIntent).startCommand(0, 2)
        assertEquals("Fake GPS is paused", shadowOf(notifications.single()).contentTitle)
        assertEquals(MockGpsService.ACTION_PAUSE, PreferencesUtils.getLastState(app))
        // After pausing, the second action becomes Play.
        val play = shadowOf(notifications.single().actions[1].actionIntent).savedIntent
        service.withIntent(play).startCommand(0, 3)
        assertEquals(MockGpsService.ACTION_START, PreferencesUtils.getLastState(app))
        // The first action is Stop, and it ends the service.
        service.withIntent(shadowOf(notifications.single().actions[0].actionIntent).savedIntent).startCommand(0, 4)
        assertTrue(notifications.isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun playWithoutARouteShowsAToast() {
        val activity = openMainScreen()
        // With no route chosen, play only shows a toast and starts no service.
        click(activity, R.id.fabAction)
        assertEquals(app.getString(R.string.please_select_or_generate_a_route), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        runStartedService(MockGpsService::class.java)
        assertNull(shadowOf(app).nextStartedService)
    }
}
