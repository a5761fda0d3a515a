package com.lorderia.passportscanner

import com.lorderia.passportscanner.activities.LanguageSelectionActivity
import com.lorderia.passportscanner.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Test
    fun firstLaunchRoutesToLanguageSelection() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { activity.isFinishing }
        assertEquals(LanguageSelectionActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }
}
