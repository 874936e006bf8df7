/*
 * Checks the launch path under Robolectric. The first test confirms default preferences exist
 * before any screen runs. The second walks the splash, the tutorial and the main screen with its
 * map fragment. The third confirms a second launch skips the tutorial. splashOpens is shared by
 * the last two tests: it runs the splash until its delay fires and returns the intent the splash
 * started.
 */
package com.zenletia.fakegpsgo

import android.content.Intent
import android.os.Looper
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.ui.IntroActivity
import com.zenletia.fakegpsgo.ui.MainActivity
import com.zenletia.fakegpsgo.ui.SplashScreenActivity
import com.zenletia.fakegpsgo.ui.fragments.MapFragment
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Read through a getter so each use sees the Application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun firstRunWritesTheDefaults() {
        // No activity has run yet, so these defaults were written while the Application started.
        assertEquals("1", PreferencesUtils.getString(app, "PREF_SLOW_VELOCITY"))
        assertEquals("PREF_SLOW_VELOCITY", PreferencesUtils.getString(app, PreferencesUtils.PREF_VELOCITY_SELECTED))
        assertEquals(40.783041, PreferencesUtils.getDouble(app, PreferencesUtils.PREF_MOCK_LATITUDE), 0.0)
        assertTrue(PreferencesUtils.getBoolean(app, PreferencesUtils.PREF_SHOW_TUTORIAL))
    }

    private fun splashOpens(): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // A real-time sleep, then idling the main looper, lets the splash's delay elapse and its
        // posted work run.
        Thread.sleep(1300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun launcherReachesTheMainScreenWithItsMap() {
        // The intro is built from the exact intent the splash started, as Android would launch it.
        val intro = Robolectric.buildActivity(IntroActivity::class.java, splashOpens()).setup().get()
        // Opening the tutorial clears the flag, so the next launch goes straight to the main
        // screen.
        assertFalse(PreferencesUtils.getBoolean(app, PreferencesUtils.PREF_SHOW_TUTORIAL))
        // Two Next presses move past the tutorial's pages, and the intro then starts MainActivity
        // and finishes.
        repeat(2) { intro.findViewById<View>(R.id.btn_next).performClick() }
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(intro.isFinishing)
        val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MapFragment)
        assertTrue(activity.findViewById<View>(R.id.map).isShown)
    }

    @Test
    fun secondRunSplashOpensTheMainScreen() {
        // Simulates a later launch by clearing the tutorial flag before the splash runs.
        PreferencesUtils.putBoolean(app, PreferencesUtils.PREF_SHOW_TUTORIAL, false)
        assertEquals(MainActivity::class.java.name, splashOpens().component!!.className)
    }
}
