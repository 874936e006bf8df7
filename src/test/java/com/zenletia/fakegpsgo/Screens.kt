package com.zenletia.fakegpsgo

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.ui.MainActivity
import com.zenletia.fakegpsgo.ui.fragments.MapFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** What the tests do as a user: open the main screen, tap the map, wait, run started services. */
object Screens {

    val app get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The GPS provider's last location, where a set test location lands. */
    fun gps() = (app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER)

    /** Waits up to 5 s of real time, idling the main looper, until the condition holds. */
    fun waitUntil(condition: () -> Boolean): Boolean {
        repeat(50) {
            idle()
            if (condition()) return true
            Thread.sleep(100)
        }
        return false
    }

    fun openMainController(): ActivityController<MainActivity> {
        PreferencesUtils.putBoolean(app, PreferencesUtils.PREF_SHOW_TUTORIAL, false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun openMainScreen(): MainActivity = openMainController().get()

    fun mapFragment(activity: MainActivity) =
            activity.supportFragmentManager.findFragmentById(R.id.container) as MapFragment

    fun map(activity: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        (mapFragment(activity).childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }

    /** A tap at (x, y) pixels on the map surface. */
    fun tapMap(activity: MainActivity, x: Float, y: Float) {
        val surface = mapFragment(activity).childFragmentManager.findFragmentById(R.id.map)!!.view!!
        val now = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
    }

    fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** The next activity the app started, past permission requests. */
    fun nextStartedScreen(): Intent? {
        var intent = shadowOf(app).nextStartedActivity
        while (intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS") intent = shadowOf(app).nextStartedActivity
        return intent
    }

    /** Runs the next service intent the app started, as Android would. */
    fun <T : Service> runStartedService(type: Class<T>): ServiceController<T> {
        val intent: Intent = shadowOf(app).nextStartedService!!
        check(intent.component!!.className == type.name) { "started " + intent.component }
        return Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog

    fun dialogText(id: Int) = latestDialog().findViewById<android.widget.TextView>(id)!!.text.toString()
}
