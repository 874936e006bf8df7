package com.zenletia.fakegpsgo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DirectionsServer

/**
 * The start: runs the app under Robolectric as Android starts it (README: the start command).
 * The Application and the launcher activity come from the manifest; each activity the app opens
 * is followed and its visible texts and buttons are printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        DirectionsServer.start()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val seen = HashSet<String>()
        while (intent?.component != null && seen.add(intent.component!!.className)) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            println("== " + type.simpleName)
            printScreen(activity.window.decorView)
            // Lets the screen's timers run before following what it opens.
            Thread.sleep(1500)
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity
            // On the tutorial a user presses Next on each page.
            val next = activity.findViewById<TextView>(R.id.btn_next)
            while (intent == null && next != null && !activity.isFinishing) {
                next.performClick()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                println("-- Next")
                printScreen(activity.window.decorView)
                intent = shadowOf(app).nextStartedActivity
            }
        }
    }

    companion object {
        fun printScreen(root: View) {
            // One frame is drawn first, so that scrolls under way (the tutorial's pages) end.
            root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
            printScreen(root, "  ")
        }

        fun printScreen(view: View, indent: String) {
            if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
            when {
                view is TextView && view.text.isNotEmpty() -> println(indent + view.javaClass.simpleName + ": " + view.text)
                view.contentDescription != null -> println(indent + view.javaClass.simpleName + ": " + view.contentDescription)
                view.isClickable && view.id > 0 -> println(indent + view.javaClass.simpleName + ": " + view.resources.getResourceEntryName(view.id))
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) printScreen(view.getChildAt(i), indent)
        }
    }
}
