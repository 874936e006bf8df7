/*
 * Runs a joystick-driven mock location as a service. onStartCommand reads the action code from the
 * intent, or falls back to the last saved joystick state when there is none, and dispatches to
 * start, stop or provider removal. Starting adds an overlay window holding an analog stick and a
 * digital pad, both reporting to this service. Their press and release callbacks set the shared
 * degrees and offset fields. onTimeUpdate reads those fields and moves the stored mock position by
 * speed times offset in that direction.
 */
package com.zenletia.fakegpsgo.services

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.zenletia.fakegpsgo.R
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.models.LocationPosition
import com.zenletia.fakegpsgo.ui.joystick.AnalogPad
import com.zenletia.fakegpsgo.ui.joystick.BasePad
import com.zenletia.fakegpsgo.ui.joystick.DigitalPad
import com.zenletia.fakegpsgo.ui.joystick.JoystickController

/**
 * Moves the mock location from the joystick start point with an overlay pad: while a pad is held,
 * each timer tick steps the selected speed times the pad's offset in the pad's direction.
 */
class JoystickService : BaseGpsService(), JoystickController.JoystickListener {

    /**
     * The inflated overlay window; null whenever no window is attached, which is how startJoystick
     * avoids adding a second one.
     */
    private var overlay: View? = null
    /**
     * The pad switcher. It is read in OnButtonPress to tell whether the angle comes from the stick
     * or from a digital button.
     */
    private var controller: JoystickController? = null

    /**
     * Marked volatile because the pad callbacks write it and onTimeUpdate reads it, possibly on
     * another thread. 0 points east and 90 points north.
     */
    @Volatile
    private var degrees = 0f

    /**
     * Fraction of the selected speed to move each tick. Zero or less means stand still.
     */
    @Volatile
    private var offset = 0f

    /**
     * A null intent or a missing extra both give 0, and 0 is the value that triggers the resume
     * below. Any code that is not one of the three actions does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val state = intent?.getIntExtra(MockGpsService.ARG_ACTION, 0) ?: 0
        Log.d(TAG, "onStartCommand(): $state")

        // No action given (e.g. the service was restarted by Android): resume the last saved state
        when (if (state == 0) PreferencesUtils.getLastStateJoystick(this) else state) {
            // state != 0 tells an explicit start from a resume. Only an explicit start jumps to
            // the joystick point; a resume keeps walking from the saved mock position.
            ACTION_START_JOYSTICK -> startJoystick(state != 0)
            ACTION_STOP_JOYSTICK -> stopJoystick()
            ACTION_REMOVE_FAKE_LOCATION -> removeFakeProviders()
        }
        // START_STICKY lets Android restart the service with no intent, which is the case handled
        // above through the saved state.
        return Service.START_STICKY
    }

    /**
     * The state is saved first, so a sticky restart resumes the joystick even if it is killed
     * before the overlay appears.
     */
    private fun startJoystick(fromStartPoint: Boolean) {
        PreferencesUtils.setLastStateJoystick(this, ACTION_START_JOYSTICK)
        if (fromStartPoint) {
            val point = PreferencesUtils.getPointJoystick(this)
            PreferencesUtils.setMockPosition(this, point.latitude, point.longitude)
        }

        // Only the first start builds the window. A repeated start command reuses it and just
        // refreshes the notification and the timer.
        if (overlay == null) {
            val view = LayoutInflater.from(this).inflate(R.layout.overlay_joystick, null)
            val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
            (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
            overlay = view

            // The stick and the digital pad views are both handed in so the controller can show
            // one and hide the other. It starts in analog mode.
            val padController = object : JoystickController(this, this, view.findViewById(R.id.joystick), view.findViewById(R.id.vDigitalPad)) {}
            padController.setTypeJoystick(JoystickController.PAD_ANALOG)
            controller = padController
            AnalogPad(this, this, view)
            DigitalPad(this, this, view)
            // Flips between the analog and digital pads; each press selects the other one.
            view.findViewById<View>(R.id.btnChangePad)!!.setOnClickListener {
                padController.setTypeJoystick(if (padController.typeJoystick == JoystickController.PAD_ANALOG) JoystickController.PAD_DIGITAL else JoystickController.PAD_ANALOG)
            }
        }

        val notificationBuilder = getNotificationBuilder()
        val intentStop = Intent(this, JoystickService::class.java)
        intentStop.putExtra(MockGpsService.ARG_ACTION, ACTION_STOP_JOYSTICK)
        notificationBuilder.setContentTitle(getString(R.string.joystick_is_running))
        // Tapping Stop starts this service with ACTION_STOP_JOYSTICK, which goes through
        // onStartCommand to stopJoystick.
        notificationBuilder.addAction(android.R.drawable.ic_delete, getString(R.string.stop), PendingIntent.getService(this, ACTION_STOP_JOYSTICK, intentStop, 0))
        showNotification(notificationBuilder)

        // Receivers of the package-scoped ACTION_CHANGE_GPS_MOCK broadcast learn the joystick is
        // running.
        sendAction(ACTION_START_JOYSTICK)

        // Stops first so that a second start command leaves one fresh timer instead of adding
        // another.
        stopTimer()
        startTimer()
    }

    /**
     * Saving ACTION_STOP_JOYSTICK means a sticky restart with no intent calls this method again
     * rather than reopening the overlay.
     */
    private fun stopJoystick() {
        overlay?.let { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlay = null
        // A tick that runs before the timer stops then moves nothing.
        offset = 0f
        stopTimer()
        hideNotification()
        PreferencesUtils.setLastStateJoystick(this, ACTION_STOP_JOYSTICK)
        sendAction(ACTION_STOP_JOYSTICK)
        stopSelf()
    }

    private fun sendAction(action: Int) {
        val intent = Intent(packageName + ".ACTION_CHANGE_GPS_MOCK")
        intent.putExtra(MockGpsService.ARG_ACTION, action)
        sendBroadcast(intent)
    }

    /**
     * BUTTON_STOP only zeroes the offset. The last direction is kept, so it stays ready for the
     * next press.
     */
    override fun OnButtonPress(buttonCode: Int, degrees: Float, offset: Float) {
        if (buttonCode == BasePad.BUTTON_STOP) {
            this.offset = 0f
            return
        }
        // The analog pad gives the stick's angle; the digital pad only its button code.
        this.degrees = if (controller?.typeJoystick == JoystickController.PAD_DIGITAL) buttonDegrees(buttonCode) else degrees
        this.offset = offset
    }

    /**
     * Any release halts movement, whichever button was released.
     */
    override fun OnButtonUnPress(buttonCode: Int, degrees: Float, offset: Float) {
        this.offset = 0f
    }

    override fun onTimeUpdate(positions: List<LocationPosition>) {
        // Returns early while nothing is held, so idle ticks read no preferences.
        if (offset <= 0f) return
        // The selected-speed preference holds a key, and the integer stored under that key is
        // scaled by offset. For example, a value of 10 with the stick at half offset gives 5
        // metres this tick.
        val meters = PreferencesUtils.getIntegerValue(this, PreferencesUtils.getString(this, PreferencesUtils.PREF_VELOCITY_SELECTED)) * offset
        val latitude = PreferencesUtils.getDouble(this, PreferencesUtils.PREF_MOCK_LATITUDE)
        val longitude = PreferencesUtils.getDouble(this, PreferencesUtils.PREF_MOCK_LONGITUDE)
        val radians = Math.toRadians(degrees.toDouble())
        // Flat-earth step: metres north divided by metres per degree of latitude. For 10 m at 90°,
        // that is 10 / 111320 ≈ 0.0000898° of latitude, and longitude gains about nothing.
        val deltaLatitude = meters * Math.sin(radians) / METERS_PER_DEGREE
        // A degree of longitude shrinks with cos(latitude). At latitude 60, a 10 m step east is 10
        // / (111320 × 0.5) ≈ 0.00018° of longitude.
        val deltaLongitude = meters * Math.cos(radians) / (METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)))
        PreferencesUtils.setMockPosition(this, latitude + deltaLatitude, longitude + deltaLongitude)
    }

    companion object {

        /**
         * Action codes sent in MockGpsService.ARG_ACTION. None of them is 0, which onStartCommand
         * reserves for a resume.
         */
        val ACTION_START_JOYSTICK = 55
        val ACTION_STOP_JOYSTICK = 66
        val ACTION_REMOVE_FAKE_LOCATION = 77

        /**
         * Approximate metres in one degree of latitude, and in one degree of longitude at the
         * equator.
         */
        private const val METERS_PER_DEGREE = 111320.0

        private val TAG = JoystickService::class.java.simpleName

        /**
         * Gives each digital button the angle that onTimeUpdate's sin/cos expects:
         * counter-clockwise from east, so up is 90 and down is -90. BUTTON_RIGHT and any other
         * code give 0, which is east.
         */
        private fun buttonDegrees(buttonCode: Int): Float = when (buttonCode) {
            BasePad.BUTTON_TOP_RIGHT -> 45f
            BasePad.BUTTON_TOP -> 90f
            BasePad.BUTTON_TOP_LEFT -> 135f
            BasePad.BUTTON_LEFT -> 180f
            BasePad.BUTTON_BOTTOM_LEFT -> -135f
            BasePad.BUTTON_BOTTOM -> -90f
            BasePad.BUTTON_BOTTOM_RIGHT -> -45f
            else -> 0f
        }

        /**
         * start, stop and removeFakeLocation each send one action code to onStartCommand through
         * startService.
         */
        fun start(context: Context) {
            val intent = Intent(context, JoystickService::class.java)
            intent.putExtra(MockGpsService.ARG_ACTION, ACTION_START_JOYSTICK)
            context.startService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, JoystickService::class.java)
            intent.putExtra(MockGpsService.ARG_ACTION, ACTION_STOP_JOYSTICK)
            context.startService(intent)
        }

        fun removeFakeLocation(context: Context) {
            val intent = Intent(context, JoystickService::class.java)
            intent.putExtra(MockGpsService.ARG_ACTION, ACTION_REMOVE_FAKE_LOCATION)
            context.startService(intent)
        }
    }
}
