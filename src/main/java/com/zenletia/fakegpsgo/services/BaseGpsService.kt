package com.zenletia.fakegpsgo.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.util.Log

import co.uk.rushorm.core.RushSearch

import com.zenletia.fakegpsgo.R
import com.zenletia.fakegpsgo.instrumentation.LocationUtils
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.models.LocationPosition
import com.zenletia.fakegpsgo.ui.MainActivity
import com.google.android.gms.maps.model.LatLng

import java.util.Timer
import java.util.TimerTask

@SuppressLint("Registered")
open class BaseGpsService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        private val TAG = BaseGpsService::class.java.simpleName
    }

    private val NOTIFICATION_ID = 4343
    protected val period = 250
    protected var rangeDistance = 1
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var timerSetMock: Timer? = null
    private var timerTaskSetMock: TimerTask? = null

    private var lastTime: Long = System.currentTimeMillis()
    private var lastTimeForPokemon: Long = System.currentTimeMillis()
    private var currentAccuracy: Float = 0.0f
    private var currentAltitude: Float = 0.0f
    private val timeToChangeAccuracy: Long = 3000L

    protected fun getNotificationBuilder(): NotificationCompat.Builder {
        val intentNotification = Intent(this, MainActivity::class.java)
        val pendingIntentNotification = PendingIntent.getActivity(this, 0, intentNotification, 0)

        return NotificationCompat.Builder(this, "")
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setVibrate(longArrayOf(0, 100))
                .setContentIntent(pendingIntentNotification)
                .setOngoing(true)
    }


    protected fun mockLocation(latitude: Double, longitude: Double) {
        if (!LocationUtils.isMockLocationEnabled(this)) {
            Log.e(TAG, "Settings mock application is not active")
            return
        }
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        if (locationManager != null) {
            addTestProvider(locationManager, LocationManager.GPS_PROVIDER)
            addTestProvider(locationManager, LocationManager.NETWORK_PROVIDER)

            val location = getLocationFromProvider(LocationManager.GPS_PROVIDER, latitude, longitude)

            Log.d(TAG, "Mock: $latitude, $longitude Alt: ${location.altitude} spped:${location.speed}")

            setTestProviderLocation(locationManager, LocationManager.GPS_PROVIDER, location)
            setTestProviderLocation(locationManager, LocationManager.NETWORK_PROVIDER, location)

            PreferencesUtils.setLastMockPosition(this, latitude, longitude)
        } else {
            Log.e(TAG, "LocationManager is null")
        }
    }

    private fun addTestProvider(locationManager: LocationManager, locationProvider: String) {
        try {
            val realProvider = locationManager.getProvider(locationProvider)
            if (realProvider != null) {
                locationManager.addTestProvider(locationProvider, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
                locationManager.setTestProviderEnabled(locationProvider, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun getLocationFromProvider(locationProvider: String, latitude: Double, longitude: Double): Location {
        val lastPosicion = PreferencesUtils.getLastMockPosition(this)
        val latitudeOld = lastPosicion.latitude
        val longitudeOld = lastPosicion.longitude

        val locationOld = Location(locationProvider)
        locationOld.latitude = latitudeOld
        locationOld.longitude = longitudeOld

        val location = Location(locationProvider)
        location.latitude = latitude
        location.longitude = longitude

        location.altitude = locationOld.altitude
        location.time = System.currentTimeMillis()

        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos())

        // Pick new random accuracy and altitude at most every timeToChangeAccuracy ms
        if (currentAccuracy == 0.0f || currentAltitude == 0.0f || System.currentTimeMillis() - lastTime >= timeToChangeAccuracy) {
            lastTime = System.currentTimeMillis()
            currentAccuracy = PreferencesUtils.getRandomAccuracy(this)
            currentAltitude = PreferencesUtils.getRandomAltitude(this)
            Log.d(TAG, "change accuracy after ${(timeToChangeAccuracy / 1000).toInt()} seconds to $currentAccuracy")
        }
        location.accuracy = currentAccuracy
        location.altitude = currentAltitude.toDouble()
        location.time = System.currentTimeMillis()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            location.verticalAccuracyMeters = 50.0f
        }

        location.speed = 5.0f

        return location
    }

    private fun setTestProviderLocation(locationManager: LocationManager, locationProvider: String, location: Location) {
        try {
            location.provider = locationProvider
            locationManager.setTestProviderLocation(locationProvider, location)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    protected fun removeFakeProviders() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager != null) {
            removeFakeLocationFromProvider(locationManager, LocationManager.GPS_PROVIDER)
            removeFakeLocationFromProvider(locationManager, LocationManager.NETWORK_PROVIDER)
        } else {
            Log.e(TAG, "LocationManager is null")
        }
    }

    private fun removeFakeLocationFromProvider(locationManager: LocationManager, locationProvider: String) {
        try {
            val realProvider = locationManager.getProvider(locationProvider)
            if (realProvider != null) {
                Log.i(TAG, "Remove fake Provider: " + locationProvider)
                locationManager.clearTestProviderLocation(locationProvider)
                locationManager.removeTestProvider(locationProvider)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    protected fun showNotification(notificationBuilder: NotificationCompat.Builder) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelID = "1"
                val mChannel = NotificationChannel(channelID, "default", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(mChannel)

                notificationBuilder.setChannelId(channelID)
            }
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
        } else {
            Log.e(TAG, "System cant notification manager")
        }
    }

    protected fun hideNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID)
        } else {
            Log.e(TAG, "System cant notification manager")
        }
    }

    /**
     * Called on every timer tick with the stored positions
     */
    protected open fun onTimeUpdate(positions: List<LocationPosition>) {

    }


    /**
     * Setup the timer task that will send the location to the mocked location provider
     */
    protected fun startTimer() {
        val list = RushSearch().find(LocationPosition::class.java)

        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                onTimeUpdate(list)
            }
        }
        timer!!.schedule(timerTask, 0, period.toLong())


        timerSetMock = Timer()
        timerTaskSetMock = object : TimerTask() {
            override fun run() {
                val latitude = PreferencesUtils.getDouble(this@BaseGpsService, PreferencesUtils.PREF_MOCK_LATITUDE)
                val longitude = PreferencesUtils.getDouble(this@BaseGpsService, PreferencesUtils.PREF_MOCK_LONGITUDE)

                val lastPosicion = PreferencesUtils.getLastMockPosition(this@BaseGpsService)
                val latitudeLast = lastPosicion.latitude
                val longitudeLast = lastPosicion.longitude

                if (PreferencesUtils.getBoolean(this@BaseGpsService, PreferencesUtils.PREF_POKEMON_GO)) {    //Pokemon go
                    if (latitudeLast != latitude || longitudeLast != longitude
                            || PreferencesUtils.getBoolean(this@BaseGpsService, PreferencesUtils.PREF_POKEMON_GO_AUTO_UPDATE)
                            && System.currentTimeMillis() - lastTimeForPokemon >= PreferencesUtils.getIntegerValue(this@BaseGpsService, PreferencesUtils.PREF_POKEMON_GO_INTERVAL)*1000) {
                        Log.d(TAG, "setFakePokemon after: " + (System.currentTimeMillis() - lastTimeForPokemon))

                        removeFakeProviders()
                        mockLocation(latitude, longitude)

                        lastTimeForPokemon = System.currentTimeMillis()
                    }
                } else {    //Joystick
                    mockLocation(latitude, longitude)
                }
            }
        }
        val updateLocationTime = PreferencesUtils.getIntegerValue(this@BaseGpsService, PreferencesUtils.PREF_UPDATE_LOCATION_TIME)
        val period = if (updateLocationTime < 10) 10 else updateLocationTime
        timerSetMock!!.schedule(timerTaskSetMock, 0, period.toLong())
    }

    protected fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }

        if (timerTask != null) {
            timerTask!!.cancel()
            timerTask = null
        }

        if (timerSetMock != null) {
            timerSetMock!!.cancel()
            timerSetMock = null
        }

        if (timerTaskSetMock != null) {
            timerTaskSetMock!!.cancel()
            timerTaskSetMock = null
        }
    }
}
