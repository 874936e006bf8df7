/*
 * Lets a PreferenceActivity use the AppCompat action bar, toolbar and themed widgets by routing
 * content, menu, title and lifecycle calls to one lazily created AppCompatDelegate. Subclasses use
 * getSupportActionBar and setSupportActionBar instead of the framework versions. The delegate is
 * set up in onCreate before the framework's own onCreate, and later lifecycle events are forwarded
 * to it after the framework method has run.
 */
package com.zenletia.fakegpsgo.ui

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.support.annotation.LayoutRes
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

abstract class AppCompatPreferenceActivity : PreferenceActivity() {
    private var mDelegate: AppCompatDelegate? = null

    /**
     * Created on first access with this activity as host and no callback, then reused, so every
     * forwarded call reaches the same delegate instance.
     */
    private val delegate: AppCompatDelegate?
        get() {
            if (mDelegate == null) {
                mDelegate = AppCompatDelegate.create(this, null)
            }
            return mDelegate
        }

    fun getSupportActionBar(): ActionBar? {
        return delegate?.getSupportActionBar()
    }

    /**
     * installViewFactory and the delegate's onCreate run before super.onCreate so the delegate's
     * inflater factory is in place before anything is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        delegate?.installViewFactory()
        delegate?.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate?.onPostCreate(savedInstanceState)
    }

    fun setSupportActionBar(toolbar: Toolbar?) {
        delegate?.setSupportActionBar(toolbar)
    }

    /**
     * Menus are inflated through the delegate's inflater; the !! throws if the delegate is null.
     */
    override fun getMenuInflater(): MenuInflater {
        return delegate?.getMenuInflater()!!
    }

    /**
     * The content setters do not call super, so the delegate alone builds the content hierarchy
     * under its own decor.
     */
    override fun setContentView(@LayoutRes layoutResID: Int) {
        delegate?.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        delegate?.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate?.setContentView(view, params)
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate?.addContentView(view, params)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate?.onPostResume()
    }

    /**
     * Keeps the support action bar's title in step with the framework title.
     */
    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        delegate?.setTitle(title)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate?.onConfigurationChanged(newConfig)
    }

    override fun onStop() {
        super.onStop()
        delegate?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate?.onDestroy()
    }

    /**
     * Replaces the framework behaviour, so menu rebuilds always go through the delegate.
     */
    override fun invalidateOptionsMenu() {
        delegate?.invalidateOptionsMenu()
    }
}
