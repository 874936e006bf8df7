/*
 * Base for the app's screens: on creation it builds a Google Play services client for the Places
 * geo data and place detection APIs. The client is tied to this activity's lifecycle, and the
 * activity is its own connection and failure listener, which only log. Subclasses also get helpers
 * for toolbar setup, sharing the store link, going full screen and one-time first-run checks
 * stored in the default shared preferences.
 */
package com.zenletia.fakegpsgo.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.annotation.StringRes
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Window
import android.view.WindowManager
import com.zenletia.fakegpsgo.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.places.Places

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity(), GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    open var toolbar: Toolbar? = null

    /**
     * Stores the found toolbar in the field; the titled overloads below use a local variable and
     * leave the field unchanged.
     */
    open fun setupToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    open var mGoogleApiClient: GoogleApiClient? = null

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // sends unresolved failures to onConnectionFailed; the explicit connect() call follows the
        // build.
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .build()
        mGoogleApiClient?.connect()
    }


    protected fun setupToolbar(title: String) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Throws if the layout has no R.id.toolbar view, whereas the no-argument setupToolbar
        // accepts a missing toolbar.
        toolbar!!.title = title
    }

    protected fun setupToolbar(@StringRes title: Int) {
        setupToolbar(getString(title))
    }

    protected fun shareApp() {
        // The store link is built from this app's package name, so it follows whatever application
        // id the build uses.
        val url = "https://play.google.com/store/apps/details?id=" + packageName

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(intent, getString(R.string.share_app_via)))


    }

    /**
     * Must be called before setContentView, because requestWindowFeature throws once content has
     * been added.
     */
    protected fun setFullScreen() {
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Remove notification bar
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Returns true only the first time a key is checked: the stored flag is read and then always
     * set to true. For example, a fresh install gives isFirst("intro") true once, then false on
     * every later call.
     */
    protected fun isFirst(key: String): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val first = sharedPrefs.getBoolean(key, false)
        sharedPrefs.edit().putBoolean(key, true).apply()
        return !first
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.e("BaseActivity", "onConnectionFailed()")
        Log.e("BaseActivity", connectionResult.errorMessage)
    }

    override fun onConnected(bundle: Bundle?) {
        Log.d("BaseActivity", "onConnected()")
    }

    override fun onConnectionSuspended(i: Int) {}

}
