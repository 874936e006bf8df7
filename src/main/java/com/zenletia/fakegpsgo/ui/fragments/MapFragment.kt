/*
 * Drives a map screen where the user builds a route or picks a start point, then hands it to the
 * mock GPS and joystick services. Map taps fill markerPoints: either two endpoints sent for
 * directions, whose decoded overview polyline then replaces the list, or a free chain of custom
 * points. The play button passes that list on and starts or pauses MockGpsService. Service state
 * comes back through a broadcast that GpsServiceReceiver handles while the fragment is started;
 * together with stored preferences, it decides which buttons show and which icon the play button
 * has.
 */
package com.zenletia.fakegpsgo.ui.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import co.uk.rushorm.core.RushSearch

import com.zenletia.fakegpsgo.R
import com.zenletia.fakegpsgo.instrumentation.ImageUtils
import com.zenletia.fakegpsgo.instrumentation.LocationUtils
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.models.LocationPosition
import com.zenletia.fakegpsgo.services.JoystickService
import com.zenletia.fakegpsgo.services.MockGpsService
import com.zenletia.fakegpsgo.ui.MainActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.google.maps.model.DirectionsResult

import java.util.LinkedList

class MapFragment : BaseFragment(), OnMapReadyCallback, View.OnClickListener {

    private var mMap: GoogleMap? = null
    private var fabAction: FloatingActionButton? = null
    private var vGenerateRoute: View? = null
    private var vStop: View? = null
    private var vCustomRoute: View? = null
    private var vJoystick: View? = null
    private var vSlow: ImageView? = null
    private var vMedium: ImageView? = null
    private var vFast: ImageView? = null
    private var tvMessage: TextView? = null

    /**
     * Requested all at once from onCreateView. The third entry is a plain string because it has no
     * Manifest constant here.
     */
    private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.ACCESS_MOCK_LOCATION")
    private val REQUEST_PERMISSION_CODE = 43
    /**
     * The current route. It is filled by map taps, replaced by the decoded directions in
     * onDirectionsResult, restored from stored LocationPosition rows in onMapReady, and emptied by
     * stop(). togglePlayPause refuses to act while it is empty.
     */
    private var markerPoints: MutableList<LatLng> = LinkedList()
    /**
     * Search target taken from the arguments or from gotoSearchedLocation. onMapReady moves the
     * camera here instead of to the device location when it is set.
     */
    private var resultLatLng: LatLng? = null
    /**
     * One instance is kept so that the same object registered in onStart is the one unregistered
     * in onStop.
     */
    private val gpsServiceReceiver = GpsServiceReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // newInstance always puts this key, so the value may be a stored null when no location
            // was passed, leaving resultLatLng null.
            resultLatLng = arguments!!.getParcelable(ARG_SEARCH_LOCATION)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_map, container, false)
        context = rootView.context
        super.onCreateView(inflater, container, savedInstanceState)

        vGenerateRoute = rootView.findViewById(R.id.vGenerateRoute)
        vCustomRoute = rootView.findViewById(R.id.vCustomRoute)
        vStop = rootView.findViewById(R.id.vStop)
        vJoystick = rootView.findViewById(R.id.vJoystick)
        fabAction = rootView.findViewById(R.id.fabAction)
        tvMessage = rootView.findViewById(R.id.tvMessage)
        vSlow = rootView.findViewById(R.id.vSlow)
        vMedium = rootView.findViewById(R.id.vMedium)
        vFast = rootView.findViewById(R.id.vFast)

        rootView.findViewById<View>(R.id.ivSelectLocation).setOnClickListener(this)
        vSlow!!.setOnClickListener(this)
        vMedium!!.setOnClickListener(this)
        vFast!!.setOnClickListener(this)
        fabAction!!.setOnClickListener(this)
        vGenerateRoute!!.setOnClickListener(this)
        vCustomRoute!!.setOnClickListener(this)
        vJoystick!!.setOnClickListener(this)
        vStop!!.setOnClickListener(this)
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // mMap stays null until onMapReady runs later, which is why every action below checks it
        // first.
        mapFragment.getMapAsync(this)

        // The answer arrives in onRequestPermissionsResult, which enables the my-location layer if
        // the map is ready by then.
        requestPermissions(LOCATION_PERMISSIONS, REQUEST_PERMISSION_CODE)

        MockGpsService.launch(context)

        val lastVelocitySelected = PreferencesUtils.getString(context, PreferencesUtils.PREF_VELOCITY_SELECTED)

        // Replaying the click runs the matching onClick branch, which highlights that button and
        // writes the same value back. An unset or unknown value matches no branch and leaves all
        // three buttons unhighlighted.
        when (lastVelocitySelected) {
            PreferencesUtils.PREF_SLOW_VELOCITY -> vSlow!!.callOnClick()
            PreferencesUtils.PREF_NORMAL_VELOCITY -> vMedium!!.callOnClick()
            PreferencesUtils.PREF_FAST_VELOCITY -> vFast!!.callOnClick()
        }

        return rootView
    }

    @SuppressLint("MissingPermission")
    override fun onStart() {
        super.onStart()
        val activity = this.activity
        if (activity is MainActivity) {
            activity.setDrawer(R.id.nav_home)
        }

        if (activity != null) {
            // The action name is built from the package name, so only broadcasts sent with that
            // exact action reach gpsServiceReceiver.
            activity.registerReceiver(
                    gpsServiceReceiver,
                    IntentFilter(activity.packageName + ".ACTION_CHANGE_GPS_MOCK"))
        }

        // stop() clears this flag again, so a finish recorded while the screen was away resets the
        // route and buttons only once.
        val flagStopService = PreferencesUtils.getBoolean(context, PreferencesUtils.PREF_SERVICE_GPS_FINISH)
        if (flagStopService) {
            stop()
        }
        val lastState = PreferencesUtils.getLastState(context)

        // A paused service keeps the running layout with a play icon. toggleButtons reads
        // PREF_LAST_SERVICE_STATUS separately and sets the icon again from that value.
        if (lastState == MockGpsService.ACTION_PAUSE) {
            fabAction!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
            toggleButtons(true)
        }

        // On the first start the map is usually not ready yet; in that case onMapReady enables the
        // layer itself.
        if (LocationUtils.hasLocationPermissions(context) && mMap != null) {
            mMap!!.isMyLocationEnabled = true
        }
    }

    override fun onStop() {
        super.onStop()
        if (activity != null) {
            // Balances the registration in onStart; the same receiver object is passed to both
            // calls.
            activity!!.unregisterReceiver(gpsServiceReceiver)
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * This is where we can add markers or lines, add listeners or move the camera.
     * If Google Play services is not installed on the device, the user will be prompted to install
     * it inside the SupportMapFragment. This method will only be triggered once the user has
     * installed Google Play services and returned to the app.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        Log.d(TAG, "onMapReady(), " + if (resultLatLng == null) "null" else "result")
        mMap = googleMap

        // Fixed fallback camera position, used when neither location permission is granted or the
        // GPS provider has no last fix.
        var latLng = LatLng(40.783041, -73.96514)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (lm != null) {
                // Only the GPS provider is consulted, and it returns null when it has no cached
                // fix, so the fallback stays.
                val location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (location != null) {
                    latLng = LatLng(location.latitude, location.longitude)
                }
            }
        }

        mMap!!.uiSettings.isMyLocationButtonEnabled = true
        mMap!!.uiSettings.isCompassEnabled = true
        mMap!!.uiSettings.isMapToolbarEnabled = true
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap!!.isMyLocationEnabled = true
        }

        // Restores a route saved as LocationPosition rows. For example, three rows give markers at
        // rows 0 and 2 and one polyline through all three, and markerPoints then holds those three
        // points, so play works without redrawing.
        val locations = RushSearch().find(LocationPosition::class.java)
        if (locations.size > 0) {
            markerPoints.clear()
            for (location in locations) {
                markerPoints.add(LatLng(location.latitude, location.longitude))
            }
            mMap!!.addMarker(MarkerOptions().position(LatLng(locations[0].latitude, locations[0].longitude)))
            mMap!!.addMarker(MarkerOptions().position(LatLng(locations[locations.size - 1].latitude, locations[locations.size - 1].longitude)))
            mMap!!.addPolyline(PolylineOptions().addAll(markerPoints))
        }
        // The camera goes to the searched location when one was given, else to the device location
        // or the fallback, not to a restored route.
        if (resultLatLng != null) gotoSearchedLocation(resultLatLng!!) else mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
    }

    /**
     * If the map is not ready, the location is still kept in resultLatLng, and onMapReady will
     * move there once the map arrives.
     */
    fun gotoSearchedLocation(resultLatLng: LatLng) {
        this.resultLatLng = resultLatLng
        if (mMap != null) {
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(resultLatLng, 15f))
            mMap!!.addMarker(MarkerOptions()
                    .position(resultLatLng)
                    .title("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_city)))
        } else {
            Log.e(TAG, " cant go to search location because the map is null")
        }
    }

    /**
     * Collects two taps as start and end. The second tap stops listening, asks getDirections for a
     * route between them, and immediately clears the map and the list. The route itself is drawn
     * later in onDirectionsResult.
     */
    fun generateRoute() {
        Log.d(TAG, "generateRoute()")
        if (mMap == null) {
            Log.d(TAG, "mMap is null")
            return
        }

        if (!LocationUtils.isMockLocationEnabled(context)) {
            showMockLocationHelp()
            return
        }

        tvMessage!!.setText(R.string.select_initial_and_last_point)
        tvMessage!!.visibility = View.VISIBLE
        markerPoints.clear()
        mMap!!.clear()
        mMap!!.setOnMapClickListener { latLng ->
            mMap!!.addMarker(MarkerOptions().position(latLng).title("Marker"))
            markerPoints.add(latLng)
            // Removing the listener here means a third tap is never recorded while the directions
            // request is pending.
            if (markerPoints.size >= 2) {
                // Stop listen click listener
                mMap!!.setOnMapClickListener(null)

                getDirections(markerPoints[0], markerPoints[1])

                // delete selected locations
                mMap!!.clear()
                markerPoints.clear()
            }
        }
    }

    /**
     * Each tap appends a point and redraws every marker and the full polyline from scratch. The
     * listener is not removed here; toggleButtons removes it once playback is paused, and a new
     * mode replaces it.
     */
    fun generateCustomRoute() {
        Log.d(TAG, "generateCustomRoute()")
        if (mMap == null) {
            Log.d(TAG, "mMap is null")
            return
        }

        if (!LocationUtils.isMockLocationEnabled(context)) {
            showMockLocationHelp()
            return
        }

        tvMessage!!.setText(R.string.select_custom_points)
        tvMessage!!.visibility = View.VISIBLE
        markerPoints.clear()
        mMap!!.clear()
        mMap!!.setOnMapClickListener { latLng ->
            mMap!!.clear()
            markerPoints.add(latLng)
            for (l in markerPoints) {
                mMap!!.addMarker(MarkerOptions().position(l))
                Log.d(TAG, "Mock: " + l.toString())
            }
            mMap!!.addPolyline(PolylineOptions().addAll(markerPoints))
        }
    }

    /**
     * A single tap stores the point in preferences as the joystick start and then starts the
     * joystick. On newer systems this waits for overlay permission first.
     */
    fun selectInitialPointToJoystick() {
        if (mMap == null) {
            Log.d(TAG, "mMap is null")
            return
        }

        if (!LocationUtils.isMockLocationEnabled(context)) {
            showMockLocationHelp()
            return
        }
        tvMessage!!.setText(R.string.select_initial_point)
        tvMessage!!.visibility = View.VISIBLE
        mMap!!.clear()

        mMap!!.setOnMapClickListener { latLng ->
            Log.d(TAG, "Initial Point to joystick Selected")
            // Stop listen click listener
            mMap!!.setOnMapClickListener(null)
            mMap!!.addMarker(MarkerOptions().position(latLng))
            PreferencesUtils.setPointJoystick(context, latLng.latitude, latLng.longitude)
            startJoystickWithRequestOverlayPermission()
        }
    }

    /**
     * Draws the first returned route only. An empty result shows a toast and leaves markerPoints
     * empty, because generateRoute cleared it. For example, an overview path decoding to 120
     * points gets markers at indices 0 and 119 and a line through all 120.
     */
    override fun onDirectionsResult(result: DirectionsResult) {
        super.onDirectionsResult(result)
        if (result.routes.size <= 0) {
            Toast.makeText(context, R.string.not_route_available, Toast.LENGTH_LONG).show()
            return
        }

        val points = result.routes[0].overviewPolyline
        // Replaces the list object with the decoded points, so these are what togglePlayPause
        // later passes on.
        markerPoints = PolyUtil.decode(points.encodedPath)
        mMap!!.addPolyline(PolylineOptions().addAll(markerPoints))

        if (markerPoints.size > 0) {
            mMap!!.addMarker(MarkerOptions().position(markerPoints[0]))
            mMap!!.addMarker(MarkerOptions().position(markerPoints[markerPoints.size - 1]))
            showInterstitial()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.vGenerateRoute -> generateRoute()
            R.id.vCustomRoute -> generateCustomRoute()
            // Exactly one of the three speed buttons is highlighted. The choice is saved so that
            // onCreateView can replay it next time.
            R.id.vSlow -> {
                this.setActiveView(vSlow, true)
                this.setActiveView(vMedium, false)
                this.setActiveView(vFast, false)
                PreferencesUtils.putString(context, PreferencesUtils.PREF_VELOCITY_SELECTED, PreferencesUtils.PREF_SLOW_VELOCITY)
            }
            R.id.vMedium -> {
                this.setActiveView(vSlow, false)
                this.setActiveView(vMedium, true)
                this.setActiveView(vFast, false)
                PreferencesUtils.putString(context, PreferencesUtils.PREF_VELOCITY_SELECTED, PreferencesUtils.PREF_NORMAL_VELOCITY)
            }
            R.id.vFast -> {
                this.setActiveView(vSlow, false)
                this.setActiveView(vMedium, false)
                this.setActiveView(vFast, true)
                PreferencesUtils.putString(context, PreferencesUtils.PREF_VELOCITY_SELECTED, PreferencesUtils.PREF_FAST_VELOCITY)
            }
            R.id.fabAction -> togglePlayPause()
            // This branch only tells both services to stop. The UI is reset by stop() when the
            // receiver gets ACTION_STOP or ACTION_STOP_JOYSTICK.
            R.id.vStop -> {
                MockGpsService.stop(context)
                JoystickService.stop(context)
            }
            R.id.vJoystick -> selectInitialPointToJoystick()
            R.id.ivSelectLocation -> {
                val dialog = AlertDialog.Builder(context)
                        .setTitle(R.string.set_location)
                        .setView(R.layout.dialog_set_location)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, null) // click handled below so the dialog stays open on invalid input
                        .create()

                // The dialog's views and buttons exist only after show(), so findViewById and
                // getButton must follow it.
                dialog.show()

                val etLocation = dialog.findViewById<EditText>(R.id.etGoToLocation)
                // Prefilled with the last entry that parsed successfully, since the preference is
                // written only on success below.
                etLocation!!.append(PreferencesUtils.getString(context, PreferencesUtils.PREF_LAST_GOTO_LOCATION))
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener {
                    val location = etLocation.text.toString()
                    // For "40.7,-73.9" the split gives two parts that become the marker position.
                    // "1,2,3" uses only the first two parts. "1,2" fails the length check. "12,3,"
                    // drops its trailing empty part and still parses. "12,," leaves one part, so
                    // latLon[1] throws and the catch shows the toast while the dialog stays open.
                    if (location.isNotEmpty() && location.length > 3 && location.contains(",")) {
                        try {
                            val latLon = location.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            val lat = java.lang.Double.parseDouble(latLon[0])
                            val lng = java.lang.Double.parseDouble(latLon[1])
                            if (mMap != null) {
                                mMap!!.addMarker(MarkerOptions().position(LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getBitmapFromResource(context, R.drawable.marker_2))))
                                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 15f))
                            }
                            dialog.dismiss()
                            PreferencesUtils.putString(context, PreferencesUtils.PREF_LAST_GOTO_LOCATION, location)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(context, R.string.please_enter_a_valid_location, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(context, R.string.please_enter_a_valid_location, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Swaps both the background and the tint, so active and inactive states differ in fill and
     * icon colour.
     */
    private fun setActiveView(view: ImageView?, isActive: Boolean) {
        if (isActive) {
            view!!.setBackgroundResource(R.drawable.circle_bottom_selected)
            view.setColorFilter(resources.getColor(R.color.bottom_velocity_selected_background))
        } else {
            view!!.setBackgroundResource(R.drawable.circle_bottom)
            view.setColorFilter(resources.getColor(R.color.black))
        }
    }

    /**
     * Uses the last stored service status. When it is started, playback pauses. When it is
     * stopped, the route is first passed to LocationPosition.generatePointsTravel and then played.
     * Any other status, such as paused, resumes playback without passing the route again.
     */
    fun togglePlayPause() {
        if (markerPoints.size == 0) {
            Toast.makeText(context, R.string.please_select_or_generate_a_route, Toast.LENGTH_SHORT).show()
            return
        }
        val sStatus = PreferencesUtils.getInt(context, PreferencesUtils.PREF_LAST_SERVICE_STATUS)
        Log.d(TAG, "Last STATE: $sStatus")
        if (PreferencesUtils.getInt(context, PreferencesUtils.PREF_LAST_SERVICE_STATUS) == MockGpsService.ACTION_START) {
            MockGpsService.pause(context)
        } else {
            if (PreferencesUtils.getInt(context, PreferencesUtils.PREF_LAST_SERVICE_STATUS) == MockGpsService.ACTION_STOP) {
                LocationPosition.generatePointsTravel(context, markerPoints)
            }
            MockGpsService.play(context)
        }
        toggleButtons(true)
    }

    /**
     * Returns the screen to its idle state. It shows the play button again after joystick mode hid
     * it, clears the route and the map, and resets the finish flag so that onStart does not repeat
     * this.
     */
    fun stop() {
        markerPoints.clear()
        fabAction!!.visibility = View.VISIBLE
        if (mMap != null) mMap!!.clear()
        fabAction!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
        toggleButtons(false)
        PreferencesUtils.putBoolean(context, PreferencesUtils.PREF_SERVICE_GPS_FINISH, false)
    }

    /**
     * The running layout hides the three mode buttons and shows stop. When the stored status is
     * not started, it also removes any map tap listener, which ends custom point picking. The idle
     * layout restores the mode buttons and the play icon.
     */
    private fun toggleButtons(isRunning: Boolean) {
        if (isRunning) {
            vGenerateRoute!!.visibility = View.GONE
            vCustomRoute!!.visibility = View.GONE
            vJoystick!!.visibility = View.GONE
            vStop!!.visibility = View.VISIBLE
            val lastState = PreferencesUtils.getInt(context, PreferencesUtils.PREF_LAST_SERVICE_STATUS)
            if (lastState == MockGpsService.ACTION_START) {
                fabAction!!.setImageResource(R.drawable.ic_pause_white_24dp)
            } else {
                fabAction!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                if (mMap != null)
                    mMap!!.setOnMapClickListener(null)
            }
        } else {
            vGenerateRoute!!.visibility = View.VISIBLE
            vCustomRoute!!.visibility = View.VISIBLE
            vJoystick!!.visibility = View.VISIBLE
            vStop!!.visibility = View.GONE
            fabAction!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
        }
    }

    /**
     * Overlay permission exists only from API 23. Without it, the system settings screen opens,
     * and the result comes back to onActivityResult under CODE_DRAW_OVER_OTHER_APP_PERMISSION.
     */
    fun startJoystickWithRequestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.packageName))
                startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION)
            } else {
                JoystickService.start(context)
            }
        } else {
            JoystickService.start(context)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult")
        // Settings returns no grant result, so the permission is checked again here. On denial,
        // the chosen joystick marker is cleared and the idle buttons return.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            if (LocationUtils.canDrawOverlays(context)) {
                JoystickService.start(context)
            } else { //Permission is not available
                Toast.makeText(context,"Draw over other app permission not available. Closing the application",
                        Toast.LENGTH_SHORT).show()
                mMap!!.clear()
                toggleButtons(false)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs for any request code. myLocation can still be null just after the grant, in which
        // case nothing is stored and the camera stays put.
        if (LocationUtils.hasLocationPermissions(context) && mMap != null) {
            mMap!!.isMyLocationEnabled = true
            val location = mMap!!.myLocation
            if (location != null) {
                toggleButtons(false)
                PreferencesUtils.setMockPosition(context, location.latitude, location.longitude)
                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 15f))
            }
        }
    }

    companion object {

        private val TAG = MapFragment::class.java.simpleName
        private val ARG_SEARCH_LOCATION = "ARG_SEARCH_LOCATION"
        private val CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084

        /**
         * The location is put into the bundle even when null, so arguments are never null and
         * onCreate reads back null.
         */
        fun newInstance(latLng: LatLng? = null): MapFragment {
            val fragment = MapFragment()
            val args = Bundle()
            args.putParcelable(ARG_SEARCH_LOCATION, latLng)
            fragment.arguments = args
            return fragment
        }
    }

    inner class GpsServiceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without the extra reads as 0 and is handled by the branch whose constant
            // equals 0, if there is one.
            val action = intent.getIntExtra(MockGpsService.ARG_ACTION, 0)
            Log.d(TAG, "onReceive(): $action")
            // Start and pause both keep the running layout and differ only in the play button
            // icon.
            if (action == MockGpsService.ACTION_START) {
                fabAction!!.setImageResource(R.drawable.ic_pause_white_24dp)
                toggleButtons(true)
            } else if (action == MockGpsService.ACTION_PAUSE) {
                fabAction!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                toggleButtons(true)
            } else if (action == MockGpsService.ACTION_STOP) {
                stop()
            } else if (action == JoystickService.ACTION_START_JOYSTICK) {
                // Joystick mode has no route to play, so the play button is hidden. The task then
                // moves to the background so the joystick overlay can be used over other apps.
                fabAction!!.visibility = View.GONE
                toggleButtons(true)
                assert(activity != null)
                activity!!.moveTaskToBack(true)

                // Show interstitial ad or not
                showInterstitial()

            } else if (action == JoystickService.ACTION_STOP_JOYSTICK) {
                stop()
            }
        }
    }
}
