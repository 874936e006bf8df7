/*
 * Preference screen built from R.xml.pref_settingss; numeric entries show their stored value in
 * the summary through one shared formatting listener. The PREF_POKEMON_GO switch decides which
 * timing settings are editable: when on, PREF_UPDATE_LOCATION_TIME is disabled and
 * PREF_POKEMON_GO_AUTO_UPDATE is enabled, while PREF_POKEMON_GO_INTERVAL also needs auto-update to
 * be on. refreshPoGoEnabled saves the switch value and then re-applies the auto-update rule, so
 * the two refresh methods depend on that order. A developer-options entry opens the system
 * development settings, or shows help if no screen handles them.
 */
package com.zenletia.fakegpsgo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.MenuItem

import com.zenletia.fakegpsgo.R
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils

class SettingsActivity : AppCompatPreferenceActivity() {

    companion object {

        fun launch(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))

        }

        /**
         * Installs a listener that writes String.format(format, value) into the summary, then
         * calls it once with the stored value so the summary is correct when the screen opens;
         * e.g. "%s [mts]" with "20" gives "20 [mts]". Each bound key must be stored as a string,
         * since it is read with getString.
         */
        private fun bindPreferenceSummaryToValue(preference: Preference, format: String) {

            val sBindPreferenceSummaryToValueListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
                    preference.summary = String.format(format, value.toString())
                    // Returning true lets the preference save the new value.
                    return true
                }
            }

            // Set the listener to watch for value changes.
            preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener

            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.context)
                            .getString(preference.key, ""))
        }

        private val TAG = SettingsActivity::class.java.simpleName
    }

    /**
     * Shown when no installed activity handles the development-settings intent.
     */
    protected fun showEnableDeveloperOptionsHelp() {
        AlertDialog.Builder(this)
                .setTitle(R.string.developer_options_is_required)
                .setMessage(R.string.developer_options_steps)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar()
        addPreferencesFromResource(R.xml.pref_settingss)

        val devOptionsPref = findPreference(PreferencesUtils.PREF_DEVELOPER_OPTIONS)
        devOptionsPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                // resolveActivity returns null when nothing can handle the intent, so the help
                // dialog takes its place.
                if (intent.resolveActivity(this@SettingsActivity.packageManager) == null) {
                    showEnableDeveloperOptionsHelp()
                } else {
                    startActivityForResult(intent, 12)
                }
                return true
            }
        }



        // The velocity values are shown exactly as stored, while the later entries add a unit
        // after the value.
        var preference = findPreference(PreferencesUtils.PREF_SLOW_VELOCITY)
        bindPreferenceSummaryToValue(preference, "%s")

        preference = findPreference(PreferencesUtils.PREF_NORMAL_VELOCITY)
        bindPreferenceSummaryToValue(preference, "%s")

        preference = findPreference(PreferencesUtils.PREF_FAST_VELOCITY)
        bindPreferenceSummaryToValue(preference, "%s")

        preference = findPreference(PreferencesUtils.PREF_MIN_ACCURACY)
        bindPreferenceSummaryToValue(preference, "%s [mts]")
        preference = findPreference(PreferencesUtils.PREF_MAX_ACCURACY)
        bindPreferenceSummaryToValue(preference, "%s [mts]")

        preference = findPreference(PreferencesUtils.PREF_MIN_ALTITUDE)
        bindPreferenceSummaryToValue(preference, "%s [m.s.n.m]")
        preference = findPreference(PreferencesUtils.PREF_MAX_ALTITUDE)
        bindPreferenceSummaryToValue(preference, "%s [m.s.n.m]")

        preference = findPreference(PreferencesUtils.PREF_UPDATE_LOCATION_TIME)
        bindPreferenceSummaryToValue(preference, "%s [millis]")

        preference = findPreference(PreferencesUtils.PREF_POKEMON_GO_INTERVAL)
        bindPreferenceSummaryToValue(preference, "%s [sec]")

        preference = findPreference(PreferencesUtils.PREF_POKEMON_GO)
        // The new value is cast to Boolean, so this key must belong to a two-state preference; the
        // explanatory dialog appears only when it is switched on.
        preference.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                Log.d(TAG, "prefChange: " + newValue)
                refreshPoGoEnabled(newValue as Boolean)
                if (newValue)
                    showDialogPoGo()
                return true
            }
        }

        preference = findPreference(PreferencesUtils.PREF_POKEMON_GO_AUTO_UPDATE)
        preference.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            // The new value is passed in directly because the change listener runs before the
            // preference saves it.
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                Log.d(TAG, "prefChange: " + newValue)
                refreshPoGoAutoSetLocation(newValue as Boolean)
                return true
            }
        }

        // Applies the enabled states once at startup from the stored switch value; this also
        // writes that same value back.
        refreshPoGoEnabled(PreferencesUtils.getBoolean(this, PreferencesUtils.PREF_POKEMON_GO))

    }

    private fun showDialogPoGo() {
        AlertDialog.Builder(this)
                .setTitle(R.string.pokemon_go)
                .setView(R.layout.dialog_pogo)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    /**
     * Enables either the plain update time or the PoGo entries, never both; e.g. true disables
     * PREF_UPDATE_LOCATION_TIME and enables the other two.
     */
    private fun refreshPoGoEnabled(setPoGo: Boolean) {
        if (setPoGo) {
            var preference: Preference = findPreference(PreferencesUtils.PREF_UPDATE_LOCATION_TIME)
            preference.isEnabled = false
            preference = findPreference(PreferencesUtils.PREF_POKEMON_GO_INTERVAL)
            preference.isEnabled = true
            preference = findPreference(PreferencesUtils.PREF_POKEMON_GO_AUTO_UPDATE)
            preference.isEnabled = true
        } else {
            var preference: Preference = findPreference(PreferencesUtils.PREF_UPDATE_LOCATION_TIME)
            preference.isEnabled = true
            preference = findPreference(PreferencesUtils.PREF_POKEMON_GO_INTERVAL)
            preference.isEnabled = false
            preference = findPreference(PreferencesUtils.PREF_POKEMON_GO_AUTO_UPDATE)
            preference.isEnabled = false
        }
        // Saved here because the change listener fires before the preference saves its value;
        // without this, refreshPoGoAutoSetLocation would read the old switch state.
        PreferencesUtils.putBoolean(this, PreferencesUtils.PREF_POKEMON_GO, setPoGo)

        // Reads the stored auto-update value, which this call does not change, and applies it on
        // top of the states set above.
        val auto = PreferencesUtils.getBoolean(this, PreferencesUtils.PREF_POKEMON_GO_AUTO_UPDATE)
        refreshPoGoAutoSetLocation(auto)
    }

    private fun refreshPoGoAutoSetLocation(autoSetLocation: Boolean) {
        val preference = findPreference(PreferencesUtils.PREF_POKEMON_GO_INTERVAL)
        // The interval stays editable only when both switches are on; e.g. PoGo on and auto-update
        // off disables it.
        preference.isEnabled = autoSetLocation && PreferencesUtils.getBoolean(this, PreferencesUtils.PREF_POKEMON_GO)
    }

    /**
     * Set up the support action bar, if present.
     */
    private fun setupActionBar() {
        val actionBar = getSupportActionBar()
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The Up button in the action bar closes this screen and returns to the one below it.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
