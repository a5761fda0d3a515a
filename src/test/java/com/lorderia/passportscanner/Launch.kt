/*
 * Has no assertions. It fails when a step throws or a !! meets null, for example when the manifest
 * declares no launcher activity.
 */
package com.lorderia.passportscanner

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app's launcher activity as the manifest declares it and prints the screen it reaches. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        println("Started ${launcher.simpleName}")
        waitFor { activity.isFinishing }
        // Builds the next activity from its class alone, without the extras of the intent that
        // started it.
        val next = Robolectric.buildActivity(Class.forName(nextStarted(activity)!!.component!!.className) as Class<Activity>).setup().get()
        // AppCompat screens report their action bar title; other screens fall back to the window
        // title.
        println("Reached ${next.javaClass.simpleName}: \"${(next as? AppCompatActivity)?.supportActionBar?.title ?: next.title}\"")
    }
}
