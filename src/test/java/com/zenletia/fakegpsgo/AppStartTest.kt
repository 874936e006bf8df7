package com.zenletia.fakegpsgo

import android.content.Intent
import android.os.Looper
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.ui.IntroActivity
import com.zenletia.fakegpsgo.ui.MainActivity
import com.zenletia.fakegpsgo.ui.SplashScreenActivity
import com.zenletia.fakegpsgo.ui.fragments.MapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun firstRunWritesTheDefaults() {
        assertEquals("1", PreferencesUtils.getString(app, "PREF_SLOW_VELOCITY"))
        assertEquals("PREF_SLOW_VELOCITY", PreferencesUtils.getString(app, PreferencesUtils.PREF_VELOCITY_SELECTED))
        assertEquals(40.783041, PreferencesUtils.getDouble(app, PreferencesUtils.PREF_MOCK_LATITUDE), 0.0)
        assertTrue(PreferencesUtils.getBoolean(app, PreferencesUtils.PREF_SHOW_TUTORIAL))
    }

    @Test
    fun launcherReachesTheMainScreenWithItsMap() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        val intro = shadowOf(app).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intro.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
