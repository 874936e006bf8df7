/*
 * Tests the joystick end to end and the pads alone. The first test starts the joystick from the
 * map screen and checks the overlay and the notification. It then drags the stick and holds
 * digital buttons, measuring how the mock location moves. Finally it stops the joystick and checks
 * the screen resets. Another test covers a refused overlay permission. The last two feed touches
 * to an analog and a digital pad wired to a Recorder, and compare the callback sequence.
 */
package com.zenletia.fakegpsgo

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.zenletia.fakegpsgo.Screens.app
import com.zenletia.fakegpsgo.Screens.click
import com.zenletia.fakegpsgo.Screens.gps
import com.zenletia.fakegpsgo.Screens.openMainScreen
import com.zenletia.fakegpsgo.Screens.runStartedService
import com.zenletia.fakegpsgo.Screens.tapMap
import com.zenletia.fakegpsgo.Screens.waitUntil
import com.zenletia.fakegpsgo.services.JoystickService
import com.zenletia.fakegpsgo.ui.joystick.AnalogPad
import com.zenletia.fakegpsgo.ui.joystick.BasePad
import com.zenletia.fakegpsgo.ui.joystick.DigitalPad
import com.zenletia.fakegpsgo.ui.joystick.JoystickController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JoystickTest {

    /**
     * Lists the views added to the context's window manager, which is where the service's overlay
     * lands.
     */
    private fun windows(context: Context) =
            Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    /**
     * Sends one touch event at the given coordinates, relative to the view, with the same down and
     * event time.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** Holds the touch for a few timer ticks, then returns how the location moved (north, east). */
    private fun moveWhile(press: () -> Unit, release: () -> Unit): Pair<Double, Double> {
        // gps() must already report a location; the caller waits for that first.
        val before = gps()!!
        press()
        // A real-time sleep, because the service timer ticks on real time rather than on
        // Robolectric's clock.
        Thread.sleep(1200)
        release()
        Thread.sleep(600)
        val after = gps()!!
        Thread.sleep(600)
        // The location is read again 600 ms later and must be unchanged, which proves the release
        // stopped movement.
        assertEquals(after.latitude, gps()!!.latitude, 0.0)
        return Pair(after.latitude - before.latitude, after.longitude - before.longitude)
    }

    @Test
    fun joystickMovesTheLocationWhilePadsAreHeld() {
        // Grants the overlay permission, so the joystick can add its window.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = openMainScreen()
        // Runs the location service that the map screen started, before the joystick is chosen.
        runStartedService(com.zenletia.fakegpsgo.services.MockGpsService::class.java)
        click(activity, R.id.vJoystick)
        // This tap picks the joystick's start point, which then starts JoystickService.
        tapMap(activity, 160f, 160f)
        val service = runStartedService(JoystickService::class.java)
        Screens.idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fabAction).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vStop).visibility)
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).allNotifications.single()
        assertEquals("Stop", notification.actions.single().title)
        // The overlay is the most recently added window of the service.
        val overlay = windows(service.get()).last()
        val stick = overlay.findViewById<View>(R.id.joystick)
        assertEquals(View.VISIBLE, stick.visibility)
        assertTrue(waitUntil { gps() != null })

        // The stick is square, so w/2, w/2 is its centre. Dragging to y = 0 is straight up, and to
        // x = w is straight right.
        val w = stick.width.toFloat()
        val up = moveWhile({ touch(stick, MotionEvent.ACTION_DOWN, w / 2, w / 2); touch(stick, MotionEvent.ACTION_MOVE, w / 2, 0f) },
                { touch(stick, MotionEvent.ACTION_UP, w / 2, 0f) })
        // Up must mean north, with east drift under 1% of the northward distance.
        assertTrue(up.first > 0 && Math.abs(up.second) < up.first / 100)
        val right = moveWhile({ touch(stick, MotionEvent.ACTION_DOWN, w / 2, w / 2); touch(stick, MotionEvent.ACTION_MOVE, w, w / 2) },
                { touch(stick, MotionEvent.ACTION_UP, w, w / 2) })
        // Right must mean east, with north drift under 1% of the eastward distance.
        assertTrue(right.second > 0 && Math.abs(right.first) < right.second / 100)

        overlay.findViewById<View>(R.id.btnChangePad).performClick()
        // Switching to the digital pad hides the stick.
        assertEquals(View.GONE, stick.visibility)
        val top = overlay.findViewById<View>(R.id.iv_digital_top)
        val rightButton = overlay.findViewById<View>(R.id.iv_digital_right)
        // Holding top and right together must give a north-east step, so both deltas are positive.
        val diagonal = moveWhile({ touch(top, MotionEvent.ACTION_DOWN, 1f, 1f); touch(rightButton, MotionEvent.ACTION_DOWN, 1f, 1f) },
                { touch(top, MotionEvent.ACTION_UP, 1f, 1f); touch(rightButton, MotionEvent.ACTION_UP, 1f, 1f) })
        assertTrue(diagonal.first > 0 && diagonal.second > 0)

        click(activity, R.id.vStop)
        // The Stop click starts two services. The first, MockGpsService, is skipped, and the
        // second is delivered to the joystick service.
        shadowOf(app).nextStartedService
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        Screens.idle()
        // Stopping removes the overlay window.
        assertTrue(overlay !in windows(service.get()))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fabAction).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vStop).visibility)
    }

    @Test
    fun withoutOverlayPermissionTheSettingsScreenIsAskedThenTheScreenResets() {
        // Denies the overlay permission, so the joystick must ask for it.
        ShadowSettings.setCanDrawOverlays(false)
        val activity = openMainScreen()
        click(activity, R.id.vJoystick)
        tapMap(activity, 160f, 160f)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        // Returns result code 0, Activity.RESULT_CANCELED, as if the user came back without
        // granting the permission.
        shadowOf(activity).receiveResult(request.intent, 0, null)
        assertEquals("Draw over other app permission not available. Closing the application", ShadowToast.getTextOfLatestToast())
        // After refusal the joystick marker is removed and the joystick choice is offered again.
        assertTrue(Screens.map(activity).markers.isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vJoystick).visibility)
    }

    /**
     * Records presses as positive codes and releases as negative ones, so the kind and the order
     * of events end up in one list.
     */
    private class Recorder : JoystickController.JoystickListener {
        val codes = ArrayList<Int>()
        override fun OnButtonPress(buttonCode: Int, degrees: Float, offset: Float) { codes.add(buttonCode) }
        override fun OnButtonUnPress(buttonCode: Int, degrees: Float, offset: Float) { codes.add(-buttonCode) }
    }

    @Test
    fun analogPadSectorsAndRelease() {
        val view = android.view.LayoutInflater.from(app).inflate(R.layout.overlay_joystick, null)
        val recorder = Recorder()
        AnalogPad(app, recorder, view)
        val stick = view.findViewById<View>(R.id.joystick)
        // Lays the stick out at 100 by 100, so its centre is at 50, 50 and each move's angle is
        // known. For example, (90, 10) lies up and to the right.
        stick.layout(0, 0, 100, 100)
        // Up, up-right, left, down-left from the centre, then release.
        for ((x, y) in listOf(50f to 0f, 90f to 10f, 0f to 50f, 10f to 90f)) touch(stick, MotionEvent.ACTION_MOVE, x, y)
        touch(stick, MotionEvent.ACTION_UP, 50f, 50f)
        // Moves report presses by sector, and lifting the finger reports a release carrying
        // BUTTON_STOP.
        assertEquals(listOf(BasePad.BUTTON_TOP, BasePad.BUTTON_TOP_RIGHT, BasePad.BUTTON_LEFT, BasePad.BUTTON_BOTTOM_LEFT, -BasePad.BUTTON_STOP), recorder.codes)
    }

    @Test
    fun digitalPadRejectsTheOppositeButtonAndCombinesDiagonals() {
        val view = android.view.LayoutInflater.from(app).inflate(R.layout.overlay_joystick, null)
        val recorder = Recorder()
        DigitalPad(app, recorder, view)
        val button = { id: Int -> view.findViewById<View>(id) }
        // Of the top press made while bottom is held and the bottom release that follows, only one
        // TOP press is expected. Then right plus top gives TOP_RIGHT. Lifting top leaves RIGHT,
        // and lifting the last button reports BUTTON_STOP as a press.
        touch(button(R.id.iv_digital_bottom), MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(button(R.id.iv_digital_top), MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(button(R.id.iv_digital_bottom), MotionEvent.ACTION_UP, 1f, 1f)
        touch(button(R.id.iv_digital_right), MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(button(R.id.iv_digital_top), MotionEvent.ACTION_UP, 1f, 1f)
        touch(button(R.id.iv_digital_right), MotionEvent.ACTION_UP, 1f, 1f)
        // A gesture the system cancels ends the press as a release does.
        touch(button(R.id.iv_digital_left), MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(button(R.id.iv_digital_left), MotionEvent.ACTION_CANCEL, 1f, 1f)
        assertEquals(listOf(BasePad.BUTTON_BOTTOM, BasePad.BUTTON_TOP, BasePad.BUTTON_TOP_RIGHT, BasePad.BUTTON_RIGHT, BasePad.BUTTON_STOP,
                BasePad.BUTTON_LEFT, BasePad.BUTTON_STOP), recorder.codes)
    }
}
