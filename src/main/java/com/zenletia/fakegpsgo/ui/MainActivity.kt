/*
 * Hosts the main screen: a navigation drawer, a toolbar with a place-search action, a fragment
 * container that starts with MapFragment, and a banner ad. onCreate sets these up in order:
 * layout, toolbar, one-time tutorial, drawer toggle, first fragment, place listener, then ads. A
 * place picked in the autocomplete fragment goes to gotoSearchedLocation only while
 * currentFragment is a MapFragment, so changeFragment must keep that field current. The toolbar
 * search action shows the search panel, and onResume hides it again when openSearchResult is set.
 * Drawer entries swap fragments, open other screens, or clear the fake location from both
 * services.
 */
package com.zenletia.fakegpsgo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import com.zenletia.fakegpsgo.R
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.services.JoystickService
import com.zenletia.fakegpsgo.services.MockGpsService
import com.zenletia.fakegpsgo.ui.fragments.MapFragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment
import com.google.android.gms.location.places.ui.PlaceSelectionListener

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Platform (not support) fragment from the layout, looked up once in onCreate and then used by
     * the search action to reach its input view.
     */
    private var autocompleteFragment: PlaceAutocompleteFragment? = null
    private var menu: Menu? = null
    /**
     * Last fragment passed to changeFragment; the place listener reads it to decide whether a
     * search result can be shown.
     */
    private var currentFragment: Fragment? = null
    /**
     * When true at onResume and the menu exists, the search item is collapsed and the search panel
     * hidden; it is always cleared afterwards.
     */
    private var openSearchResult: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val context = this

        // The flag is cleared right after launching, so the tutorial opens on the first create
        // only.
        if(PreferencesUtils.getBoolean(context, PreferencesUtils.PREF_SHOW_TUTORIAL)) {
            IntroActivity.launch(context, false)
            PreferencesUtils.putBoolean(context, PreferencesUtils.PREF_SHOW_TUTORIAL, false)
        }

        // The toggle links the drawer to the toolbar's navigation icon; syncState makes the icon
        // match whether the drawer is open.
        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // Runs on every onCreate, so a recreated activity also starts from a new MapFragment with
        // a null argument.
        changeFragment(MapFragment.newInstance(null))

        // Looked up through the framework fragmentManager because PlaceAutocompleteFragment is a
        // platform fragment, not a support one.
        autocompleteFragment = fragmentManager.findFragmentById(R.id.place_autocomplete_fragment)
                as PlaceAutocompleteFragment

        autocompleteFragment?.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                // Logs only whether latLng is null, never the coordinates.
                Log.d(TAG, "onPlaceSelected(), " + if (place.latLng == null) "null" else "result")
                val fragment = currentFragment
                // The type check gives a smart cast; with any other fragment on screen, the
                // selected place is dropped.
                if (fragment is MapFragment) {
                    fragment.gotoSearchedLocation(place.latLng)
                }
                openSearchResult = true
            }

            override fun onError(status: Status) {
                Log.i(TAG, "An error occurred: " + status)
            }
        })



        // Initialize the Mobile Ads SDK with an AdMob App ID.
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000")

        // Called after setContentView because it adds the banner to adViewContainer from that
        // layout.
        showAds()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
        // menu stays null until onCreateOptionsMenu has run, so a resume before that skips the
        // collapse but still resets the flag.
        menu?.let {
            if (openSearchResult) {
                val item = it.findItem(R.id.action_search)
                item?.collapseActionView()
                val layout = findViewById<LinearLayout>(R.id.vContainerSearch)
                layout.visibility = View.GONE
            }
        }
        openSearchResult = false
    }

    /**
     * With the drawer closed, Back sends the whole task to the background instead of finishing
     * this activity.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        when {
            drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
            else -> moveTaskToBack(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Kept so onResume can find the search item later.
        this.menu = menu
        menuInflater.inflate(R.menu.main, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Shows the panel, then clicks the autocomplete input to open the place picker; the
            // choice comes back through onPlaceSelected.
            R.id.action_search -> {
                val layout = findViewById<LinearLayout>(R.id.vContainerSearch)
                layout.visibility = View.VISIBLE

                val editText = autocompleteFragment?.view?.findViewById<View>(R.id.place_autocomplete_search_input)
                editText!!.callOnClick()

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Every branch ends by closing the drawer and returning true, which marks the tapped item as
     * selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.nav_home -> changeFragment(MapFragment.newInstance(null))
            R.id.nav_settings -> SettingsActivity.launch(this)
            // Both services are cleared because either one may be supplying the fake location; the
            // dialog then confirms it to the user.
            R.id.nav_remove_fake_location -> {
                MockGpsService.removeFakeLocation(this)
                JoystickService.removeFakeLocation(this)
                showDialogInfoRemoveFakeLocation()
            }
            R.id.nav_share_app -> shareApp()
            R.id.nav_tutorial -> IntroActivity.launch(this, true)
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    private fun showDialogInfoRemoveFakeLocation() {
        AlertDialog.Builder(this)
                .setTitle(R.string.fake_location_removed)
                .setMessage(R.string.fake_location_removed_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    /**
     * currentFragment is set before the commit so the place listener sees the new fragment;
     * commitAllowingStateLoss lets the swap run even after state has been saved.
     */
    private fun changeFragment(fragment: Fragment) {
        currentFragment = fragment
        Log.d(TAG, "changeFragment()")

        // Replace whatever is in the container view with this fragment
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss()

    }

    /**
     * Marks a drawer entry as checked without sending a selection event; does nothing if the
     * layout has no nav_view.
     */
    fun setDrawer(@IdRes idNav : Int) {
        Log.d(TAG, "setDrawer=()")
        val navView = findViewById<NavigationView>(R.id.nav_view)
        if(navView!=null) {
            navView.setCheckedItem(idNav)
        }
    }

    companion object {

        private val TAG = MainActivity::class.java.simpleName

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as a
         * service.
         */
        fun launch(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private fun showAds() {
        // The banner is built in code and added to adViewContainer, so each call adds one more
        // view.
        val mAdView = AdView(this)
        mAdView.adSize = AdSize.BANNER
        mAdView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mAdView.fitsSystemWindows = true
        val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainer)
        adViewContainer.addView(mAdView)

        // Devices registered here get test ads instead of live ones.
        val adRequest = AdRequest.Builder()
                .addTestDevice("0602A2457550DDB9EDF0D2F0B5C95EB0")
                .addTestDevice("8490E1E68AACEBABECAB3FCB5E8AFBBA")
                .build()

        mAdView.loadAd(adRequest)
    }
}
