/*
 * Shows a loading screen for about a second and then replaces itself. A background thread sleeps,
 * then on the UI thread finishes this instance and starts a new one with the remove flag, which
 * finishes as soon as it is created. launch opens it in a new task, clearing activities above it
 * and keeping it out of history.
 */
package com.zenletia.fakegpsgo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.zenletia.fakegpsgo.R

class LoaderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loader)

        // The remove-flagged instance closes at once without waiting.
        if (intent.getBooleanExtra(ARG_REMOVE, false)) {
            finish()
        } else {
            Thread(object : Runnable {
                override fun run() {
                    try {
                        // An interrupt only prints the stack trace; the finish and relaunch still
                        // happen.
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    // finish and startActivity run on the main thread, so the worker thread hands
                    // back through runOnUiThread.
                    this@LoaderActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            this@LoaderActivity.finish()

                            launchRemove(this@LoaderActivity)
                        }
                    })
                }
            }).start()
        }

    }

    companion object {

        private val ARG_REMOVE = "ARG_REMOVE"

        fun launch(context: Context) {
            val intent = Intent(context, LoaderActivity::class.java)
            // NEW_TASK lets this start from a non-activity context; NO_HISTORY keeps the screen
            // off the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }

        fun launchRemove(context: Context) {
            val intent = Intent(context, LoaderActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(ARG_REMOVE, true)
            context.startActivity(intent)
        }
    }

}
