/*
 * Shows a full-screen splash layout, then after a one-second timer opens the intro when the
 * tutorial flag is set, or the main screen otherwise.
 */
package com.zenletia.fakegpsgo.ui

import android.os.Bundle
import com.zenletia.fakegpsgo.R
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import java.util.Timer
import java.util.TimerTask

class SplashScreenActivity : BaseActivity() {

    /**
     * Delay in seconds, multiplied by 1000 below to give milliseconds.
     */
    private val TIME_SPLASH = 1
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen()
        setContentView(R.layout.activity_splash_screen)
        startDelayActivity()
    }

    private fun startDelayActivity() {
        val timerTask = object : TimerTask() {
            override fun run() {
                // The flag is cleared after the intro launches, so later starts go straight to the
                // main screen.
                if (PreferencesUtils.getBoolean(this@SplashScreenActivity, PreferencesUtils.PREF_SHOW_TUTORIAL)) {
                    IntroActivity.launch(this@SplashScreenActivity, false)
                    PreferencesUtils.putBoolean(this@SplashScreenActivity, PreferencesUtils.PREF_SHOW_TUTORIAL, false)
                } else {
                    MainActivity.launch(this@SplashScreenActivity)
                }
                // Finishing removes the splash from the back stack.
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
        timer = Timer()
        // Runs the task once, 1000 ms later, on the Timer's own thread; onDestroy cancels it.
        timer!!.schedule(timerTask, (TIME_SPLASH * 1000).toLong())
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}
