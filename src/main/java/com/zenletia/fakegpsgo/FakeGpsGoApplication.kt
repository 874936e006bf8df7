package com.zenletia.fakegpsgo

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager

import co.uk.rushorm.android.AndroidInitializeConfig
import co.uk.rushorm.core.Rush
import co.uk.rushorm.core.RushCore

import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.models.LocationPosition
import com.zenletia.fakegpsgo.services.JoystickService
import com.zenletia.fakegpsgo.services.MockGpsService

class FakeGpsGoApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        val classes = ArrayList<Class<out Rush>>()
        classes.add(LocationPosition::class.java)

        RushCore.initialize(AndroidInitializeConfig(applicationContext).apply { setClasses(classes) })

        if (isFirst("velocityFakeGps")) {
            PreferencesUtils.putString(this, PreferencesUtils.PREF_SLOW_VELOCITY, PreferencesUtils.DEF_SLOW_VELOCITY)
            PreferencesUtils.putString(this, PreferencesUtils.PREF_NORMAL_VELOCITY, PreferencesUtils.DEF_NORMAL_VELOCITY)
            PreferencesUtils.putString(this, PreferencesUtils.PREF_FAST_VELOCITY, PreferencesUtils.DEF_FAST_VELOCITY)

            PreferencesUtils.putString(this, PreferencesUtils.PREF_MAX_ACCURACY, PreferencesUtils.DEF_MAX_ACCURACY)
        }

        if (isFirst("velocitySelected")) {
            PreferencesUtils.putString(this, PreferencesUtils.PREF_VELOCITY_SELECTED, PreferencesUtils.PREF_SLOW_VELOCITY)
        }

        if (isFirst("initialMockLocation")) {
            PreferencesUtils.setMockPosition(this, 40.783041, -73.96514)
        }

        if (isFirst("isFirstVer2b")) {
            PreferencesUtils.putString(this, PreferencesUtils.PREF_MIN_ACCURACY, PreferencesUtils.DEF_MIN_ACCURACY)

            PreferencesUtils.putBoolean(this, PreferencesUtils.PREF_POKEMON_GO, PreferencesUtils.DEF_POKEMON_GO)
            PreferencesUtils.putBoolean(this, PreferencesUtils.PREF_POKEMON_GO_AUTO_UPDATE, PreferencesUtils.DEF_POKEMON_GO_AUTO_UPDATE)
            PreferencesUtils.putString(this, PreferencesUtils.PREF_POKEMON_GO_INTERVAL, PreferencesUtils.DEF_POKEMON_GO_INTERVAL)
            PreferencesUtils.putString(this, PreferencesUtils.PREF_UPDATE_LOCATION_TIME, PreferencesUtils.DEF_UPDATE_LOCATION_TIME)


            PreferencesUtils.putString(this, PreferencesUtils.PREF_MIN_ALTITUDE, PreferencesUtils.DEF_MIN_ALTITUDE)
            PreferencesUtils.putString(this, PreferencesUtils.PREF_MAX_ALTITUDE, PreferencesUtils.DEF_MAX_ALTITUDE)

            PreferencesUtils.putBoolean(this, PreferencesUtils.PREF_SERVICE_GPS_FINISH, false)

            PreferencesUtils.putBoolean(this, PreferencesUtils.PREF_SHOW_TUTORIAL, true)

            PreferencesUtils.setLastStateJoystick(this, JoystickService.ACTION_STOP_JOYSTICK)
            PreferencesUtils.setLastState(this, MockGpsService.ACTION_STOP)

            PreferencesUtils.putString(this, PreferencesUtils.PREF_LAST_GOTO_LOCATION, "40.783041, -73.965140")
        }
    }

    private fun isFirst(key: String): Boolean {
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val ret = pref.getBoolean(key, false)
        pref.edit().putBoolean(key, true).apply()
        return !ret
    }
}
