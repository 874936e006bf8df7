/*
 * Robolectric tests of the screens around the map: the intro pager, the main screen's first-run
 * tutorial, banner and back handling, place search, the navigation drawer's actions, the settings
 * rules, speed parsing and LoaderActivity's relaunch. Activities are built with Robolectric, and
 * intents the app starts are read back from the shadow application; Screens.nextStartedScreen
 * skips permission requests. Services do not run by themselves here, so each test runs the started
 * service intents in order with runStartedService. Assertions read views, the latest dialog,
 * toasts and log lines.
 */
package com.zenletia.fakegpsgo

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.preference.Preference
import android.preference.PreferenceActivity
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.zenletia.fakegpsgo.Screens.app
import com.zenletia.fakegpsgo.Screens.openMainScreen
import com.zenletia.fakegpsgo.Screens.runStartedService
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils
import com.zenletia.fakegpsgo.services.JoystickService
import com.zenletia.fakegpsgo.services.MockGpsService
import com.zenletia.fakegpsgo.ui.IntroActivity
import com.zenletia.fakegpsgo.ui.LoaderActivity
import com.zenletia.fakegpsgo.ui.MainActivity
import com.zenletia.fakegpsgo.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private fun drawer(activity: MainActivity, id: Int) {
        // Triggers the drawer item as if it were tapped, then idles the main looper so any posted
        // work finishes before the caller checks the result.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        Screens.idle()
    }

    @Test
    fun introPagesAndTheDrawersTutorialOnlyCloses() {
        // With ARG_CLOSE_BACK true, finishing the intro only closes it; no other screen starts.
        val intro = Robolectric.buildActivity(IntroActivity::class.java,
                Intent(app, IntroActivity::class.java).putExtra("ARG_CLOSE_BACK", true)).setup().get()
        val back = intro.findViewById<TextView>(R.id.btn_back)
        val next = intro.findViewById<TextView>(R.id.btn_next)
        assertEquals(View.INVISIBLE, back.visibility)
        assertEquals("Next", next.text)
        next.performClick()
        assertEquals(View.VISIBLE, back.visibility)
        // On the second and last page the back button shows and the next label reads "start";
        // clicking it then finishes the intro.
        assertEquals("start", next.text)
        next.performClick()
        assertTrue(intro.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun mainScreenOpensTheTutorialOnceShowsTheBannerAndBackClosesTheDrawer() {
        // Built without openMainController, so the tutorial flag keeps its default: the first open
        // starts IntroActivity, clears the flag and puts an AdView in the banner container.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(IntroActivity::class.java.name, Screens.nextStartedScreen()!!.component!!.className)
        assertFalse(PreferencesUtils.getBoolean(app, PreferencesUtils.PREF_SHOW_TUTORIAL))
        assertTrue(first.findViewById<LinearLayout>(R.id.adViewContainer).getChildAt(0) is AdView)

        val activity = openMainScreen()
        // The flag is now false, so a second open starts nothing.
        assertNull(Screens.nextStartedScreen())
        val drawerLayout = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.openDrawer(GravityCompat.START, false)
        // Back with the drawer open only closes the drawer; with the drawer closed it moves the
        // task to the back.
        activity.onBackPressed()
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        drawerLayout.closeDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun placeSearchMovesTheMapToThePickedPlace() {
        val controller = Screens.openMainController()
        val activity = controller.get()
        shadowOf(activity).clickMenuItem(R.id.action_search)
        val panel = activity.findViewById<View>(R.id.vContainerSearch)
        assertEquals(View.VISIBLE, panel.visibility)
        val input = activity.findViewById<EditText>(R.id.place_autocomplete_search_input)
        assertTrue(input.hasFocus())
        input.setText("abc")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A query that is not a "lat, lng" text logs an error under the MainActivity tag.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("An error occurred") })
        input.setText("40.7128, -74.0060")
        // A coordinate query moves the camera to that point and adds a marker there.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val map = Screens.map(activity)
        assertEquals(40.7128, map.cameraTarget.latitude, 1e-9)
        assertEquals(-74.006, map.markers.last().position.longitude, 1e-9)
        // Back from the picker, the panel hides again.
        controller.pause().resume()
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun removeFakeLocationRemovesBothServicesProvidersAndSaysSo() {
        val activity = openMainScreen()
        // Consumes the MockGpsService intent the main screen started on opening, so the next one
        // comes from the drawer action.
        runStartedService(MockGpsService::class.java)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER))
        drawer(activity, R.id.nav_remove_fake_location)
        runStartedService(MockGpsService::class.java)
        // TestProviderShadow.removeTestProvider sets the last known location to null, so null
        // shows that the service removed the GPS test provider.
        assertNull(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER))
        runStartedService(JoystickService::class.java)
        // JoystickService likewise removes the network provider.
        assertNull(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
        assertEquals(app.getString(R.string.fake_location_removed), Screens.dialogText(R.id.alertTitle))
    }

    @Test
    fun shareAppOffersTheStoreLink() {
        val activity = openMainScreen()
        drawer(activity, R.id.nav_share_app)
        val chooser = Screens.nextStartedScreen()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Sharing goes through a chooser whose wrapped intent carries the Play Store link as its
        // text.
        assertEquals("https://play.google.com/store/apps/details?id=com.zenletia.fakegpsgo", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun settingsShowUnitsAndFollowThePoGoRules() {
        val activity = openMainScreen()
        drawer(activity, R.id.nav_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Screens.nextStartedScreen()).setup().get()
        val pref = { key: String -> (settings as PreferenceActivity).findPreference(key) }
        // Summaries show each value with its unit: metres for accuracy and metres above sea level
        // for altitude.
        assertEquals("10 [mts]", pref("PREF_MIN_ACCURACY").summary)
        assertEquals("3500 [m.s.n.m]", pref("PREF_MAX_ALTITUDE").summary)
        // Calls the change listener directly, as the settings screen would when a value is edited.
        val change = { p: Preference, value: Any -> p.onPreferenceChangeListener.onPreferenceChange(p, value) }
        change(pref("PREF_MIN_ACCURACY"), "20")
        assertEquals("20 [mts]", pref("PREF_MIN_ACCURACY").summary)

        // PoGo on (the default), auto update off.
        assertFalse(pref("PREF_UPDATE_LOCATION_TIME").isEnabled)
        // With PoGo on, the update time is disabled and the auto-update switch is enabled; the
        // interval is enabled only while auto update is on.
        assertTrue(pref("PREF_POKEMON_GO_AUTO_UPDATE").isEnabled)
        assertFalse(pref("PREF_POKEMON_GO_INTERVAL").isEnabled)
        change(pref("PREF_POKEMON_GO_AUTO_UPDATE"), true)
        assertTrue(pref("PREF_POKEMON_GO_INTERVAL").isEnabled)
        change(pref("PREF_POKEMON_GO"), false)
        // With PoGo off, the update time is enabled and both PoGo settings are disabled.
        assertTrue(pref("PREF_UPDATE_LOCATION_TIME").isEnabled)
        assertFalse(pref("PREF_POKEMON_GO_AUTO_UPDATE").isEnabled)
        assertFalse(pref("PREF_POKEMON_GO_INTERVAL").isEnabled)
        change(pref("PREF_POKEMON_GO"), true)
        // Turning PoGo back on opens a dialog titled with the pokemon_go string.
        assertEquals(app.getString(R.string.pokemon_go), Screens.dialogText(R.id.alertTitle))

        pref("PREF_DEVELOPER_OPTIONS").onPreferenceClickListener.onPreferenceClick(pref("PREF_DEVELOPER_OPTIONS"))
        assertEquals(app.getString(R.string.developer_options_is_required), Screens.dialogText(R.id.alertTitle))
        // The home button finishes the settings screen.
        settings.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun aNonNumericSpeedFallsBackToOne() {
        PreferencesUtils.putString(app, "PREF_FAST_VELOCITY", "fast")
        // A non-numeric value and an empty string both fall back to 1.
        assertEquals(1, PreferencesUtils.getIntegerValue(app, "PREF_FAST_VELOCITY"))
        PreferencesUtils.putString(app, "PREF_FAST_VELOCITY", "")
        assertEquals(1, PreferencesUtils.getIntegerValue(app, "PREF_FAST_VELOCITY"))
    }

    @Test
    fun loaderFinishesAndRelaunchesItselfWithTheRemoveFlag() {
        LoaderActivity.launch(app)
        val loader = Robolectric.buildActivity(LoaderActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertFalse(loader.isFinishing)
        // The first loader finishes on its own later, then relaunches itself with ARG_REMOVE set
        // to true.
        assertTrue(Screens.waitUntil { loader.isFinishing })
        val again = shadowOf(app).nextStartedActivity
        assertTrue(again.getBooleanExtra("ARG_REMOVE", false))
        // A loader started with ARG_REMOVE finishes during setup.
        assertTrue(Robolectric.buildActivity(LoaderActivity::class.java, again).setup().get().isFinishing)
    }
}
