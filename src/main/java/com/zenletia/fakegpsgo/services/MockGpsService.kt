/*
 * Runs a started Android service that moves a mock position along a list of route points, one step
 * per timer tick, driven by integer action codes sent in intents. onStartCommand reads the action
 * extra, or falls back to the saved last state, and passes it to handleByState, which starts,
 * pauses, stops or removes the fake providers. Progress is kept in PreferencesUtils so it outlasts
 * the service process: route index, step index, last mock position and last state. Each state
 * change rebuilds the notification's buttons and sends a broadcast on the package's
 * ACTION_CHANGE_GPS_MOCK action.
 */
package com.zenletia.fakegpsgo.services

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.zenletia.fakegpsgo.R
import com.zenletia.fakegpsgo.instrumentation.LocationUtils
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.models.LocationPosition

class MockGpsService : BaseGpsService() {

    /**
     * onBind returns this one instance to every client, and GpsBinder declares no members of its
     * own.
     */
    private val binder = GpsBinder()

    init {
        Log.d(TAG, "MockGpsService()")
    }

    inner class GpsBinder : Binder()

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand()")

        // Each command begins with the timer stopped, and only the start path calls startTimer
        // again, so two commands never leave two timers running.
        stopTimer()

        // A null intent (a sticky restart) or a missing extra gives 0, which matches none of the
        // action codes 11, 22, 33 or 44.
        val state = intent?.getIntExtra(ARG_ACTION, 0) ?: 0

        if (state == 0) {
            // No action given (e.g. the service was restarted by Android): resume the last saved state
            val lastState = PreferencesUtils.getLastState(this)
            // For example, if the saved state is ACTION_START, a restart resumes stepping from the
            // saved indices, and ACTION_STOP stops the service again.
            handleByState(lastState)
        } else {
            handleByState(state)
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which takes the state 0 path above.
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // Only the timer stops here: the saved state and the notification are left as they were.
        stopTimer()
        Log.i(TAG, "onTaskRemoved()")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
    }

    private fun handleByState(state: Int) {
        Log.d(TAG, "handleByState(): $state")
        // Codes matching no branch do nothing, including 0 when no last state has been saved.
        when {
            state == ACTION_START -> {
                Log.d(TAG, "handleByState(): ACTION_START")
                playMockGps()
            }
            state == ACTION_PAUSE -> {
                Log.d(TAG, "handleByState(): ACTION_PAUSE")
                pauseMockGps()
            }
            state == ACTION_STOP -> {
                Log.d(TAG, "handleByState(): ACTION_STOP")
                stopMockGps()
            }
            state == ACTION_REMOVE_FAKE_LOCATION -> {
                // No last state is saved here, so a later restart resumes whatever state was saved
                // before.
                removeFakeProviders()
            }
        }
    }

    private fun stopMockGps() {
        Log.d(TAG, "stopMockGps()")
        // Stopping resets all progress so the next start begins at the first route point. stopSelf
        // runs last, after the broadcast has gone out.
        PreferencesUtils.putBoolean(this, PreferencesUtils.PREF_SERVICE_GPS_FINISH, true)
        PreferencesUtils.setLastState(this, ACTION_STOP)
        PreferencesUtils.setIndexTravel(this, 0)
        PreferencesUtils.setIndexPosition(this, 0)
        LocationPosition.clear()
        hideNotification()
        stopTimer()

        val intent = Intent(packageName + ".ACTION_CHANGE_GPS_MOCK")
        intent.putExtra(ARG_ACTION, ACTION_STOP)
        sendBroadcast(intent)

        stopSelf()
    }

    private fun playMockGps() {
        Log.d(TAG, "playMockGps()")

        PreferencesUtils.setLastState(this, ACTION_START)

        val notificationBuilder = getNotificationBuilder()

        val intentStop = Intent(this, MockGpsService::class.java)
        intentStop.putExtra(ARG_ACTION, ACTION_STOP)
        // Request codes equal the action values because PendingIntent matching ignores extras, and
        // the stop and pause intents differ only by their extras.
        notificationBuilder.addAction(android.R.drawable.ic_delete, getString(R.string.stop), PendingIntent.getService(this, ACTION_STOP, intentStop, 0))

        val intentPause = Intent(this, MockGpsService::class.java)
        intentPause.putExtra(ARG_ACTION, ACTION_PAUSE)

        notificationBuilder.setContentTitle(getString(R.string.fake_gps_is_running))
        notificationBuilder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), PendingIntent.getService(this, ACTION_PAUSE, intentPause, 0))

        val intent = Intent(packageName + ".ACTION_CHANGE_GPS_MOCK")
        intent.putExtra(ARG_ACTION, ACTION_START)
        sendBroadcast(intent)

        startTimer()

        showNotification(notificationBuilder)
    }

    private fun pauseMockGps() {
        PreferencesUtils.setLastState(this, ACTION_PAUSE)
        val notificationBuilder = getNotificationBuilder()

        val intentStop = Intent(this, MockGpsService::class.java)
        intentStop.putExtra(ARG_ACTION, ACTION_STOP)
        notificationBuilder.addAction(android.R.drawable.ic_delete, getString(R.string.stop), PendingIntent.getService(this, ACTION_STOP, intentStop, 0))

        val intentPlay = Intent(this, MockGpsService::class.java)
        intentPlay.putExtra(ARG_ACTION, ACTION_START)

        notificationBuilder.setContentTitle(getString(R.string.fake_gps_is_paused))
        notificationBuilder.addAction(android.R.drawable.ic_media_play, getString(R.string.start), PendingIntent.getService(this, ACTION_START, intentPlay, 0))

        val intent = Intent(packageName + ".ACTION_CHANGE_GPS_MOCK")
        intent.putExtra(ARG_ACTION, ACTION_PAUSE)
        sendBroadcast(intent)

        stopTimer()

        showNotification(notificationBuilder)
    }

    /**
     * Called on each timer tick with the route. Each call moves the mock position one step toward
     * the next route point and saves the new indices.
     */
    override fun onTimeUpdate(positions: List<LocationPosition>) {
        super.onTimeUpdate(positions)

        var indexTravel = PreferencesUtils.getIndexTravel(this)
        var indexPosition = PreferencesUtils.getIndexPosition(this)

        Log.d(TAG, "Index Travel: $indexTravel, IndexPosition: $indexPosition")

        // Sets rangeDistance, the step length, from the chosen velocity. If the stored string
        // matches none of the three, the previous rangeDistance stays.
        when (PreferencesUtils.getString(this, PreferencesUtils.PREF_VELOCITY_SELECTED)) {
            PreferencesUtils.PREF_SLOW_VELOCITY -> {
                rangeDistance = PreferencesUtils.getIntegerValue(this, PreferencesUtils.PREF_SLOW_VELOCITY)
            }
            PreferencesUtils.PREF_NORMAL_VELOCITY -> {
                rangeDistance = PreferencesUtils.getIntegerValue(this, PreferencesUtils.PREF_NORMAL_VELOCITY)
            }
            PreferencesUtils.PREF_FAST_VELOCITY -> {
                rangeDistance = PreferencesUtils.getIntegerValue(this, PreferencesUtils.PREF_FAST_VELOCITY)
            }
        }

        val nextIndex = indexTravel + 1
        // A next point must exist; once indexTravel reaches the last point, the travel finishes
        // and the service stops.
        if (nextIndex < positions.size) {
            val loc = positions[indexTravel]
            val nextLoc = positions[nextIndex]

            val currentLoc = PreferencesUtils.getLastMockPosition(this)
            // The segment start is replaced in place by the last mock position, so each step
            // measures from where the mock currently is.
            loc.latitude = currentLoc.latitude
            loc.longitude = currentLoc.longitude

            val distance = LocationUtils.distanceBetween(loc, nextLoc)
            // division is the number of steps left on the segment: a distance of 100 with a
            // rangeDistance of 20 gives 5.
            val division = distance / rangeDistance

            // The position moves by half the remaining offset divided by division. With division 5
            // it moves 10% of the gap. With division 0.5 it moves the whole gap and lands on the
            // next point.
            val deltaLat = loc.latitude + (((nextLoc.latitude - loc.latitude) * 0.5) / division)
            val deltaLon = loc.longitude + (((nextLoc.longitude - loc.longitude) * 0.5) / division)

            PreferencesUtils.setMockPosition(this, deltaLat, deltaLon)

            val deltaLoc = LocationPosition(deltaLat, deltaLon)
            val cDistance = LocationUtils.distanceBetween(deltaLoc, nextLoc)

            Log.d(TAG, "distance: $distance   ---    $division   ----   $cDistance")

            // indexPosition counts the steps taken within the segment. Once one step or less
            // remains, the walk moves to the next segment and the count resets.
            if (division > 1) {
                indexPosition += 1
            } else {
                indexPosition = 0
                indexTravel = nextIndex
            }

            PreferencesUtils.setIndexTravel(this, indexTravel)
            PreferencesUtils.setIndexPosition(this, indexPosition)

            // ACTION_START is sent after every step so that listeners can refresh the shown
            // position.
            val intent = Intent(packageName + ".ACTION_CHANGE_GPS_MOCK")
            intent.putExtra(ARG_ACTION, ACTION_START)
            sendBroadcast(intent)
        } else {
            Log.d(TAG, "Finished travel")
            stopMockGps()
        }
    }

    companion object {

        /**
         * The key of the intent extra that carries the action code.
         */
        val ARG_ACTION = "ARG_ACTION_GPS_SERVICE"

        /**
         * These codes are distinct and nonzero, and they also serve as request codes for the
         * notification's PendingIntents.
         */
        val ACTION_REMOVE_FAKE_LOCATION = 11
        val ACTION_START = 22
        val ACTION_PAUSE = 33
        val ACTION_STOP = 44

        private val TAG = MockGpsService::class.java.simpleName

        /**
         * Sends no action extra, so the service resumes the last saved state.
         */
        fun launch(context: Context) {
            val intent = Intent(context, MockGpsService::class.java)
            context.startService(intent)
        }

        fun play(context: Context) {
            val intent = Intent(context, MockGpsService::class.java)
            intent.putExtra(ARG_ACTION, ACTION_START)
            context.startService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, MockGpsService::class.java)
            intent.putExtra(ARG_ACTION, ACTION_STOP)
            context.startService(intent)
        }

        fun pause(context: Context) {
            val intent = Intent(context, MockGpsService::class.java)
            intent.putExtra(ARG_ACTION, ACTION_PAUSE)
            context.startService(intent)
        }

        fun removeFakeLocation(context: Context) {
            val intent = Intent(context, MockGpsService::class.java)
            intent.putExtra(ARG_ACTION, ACTION_REMOVE_FAKE_LOCATION)
            context.startService(intent)
        }
    }
}
