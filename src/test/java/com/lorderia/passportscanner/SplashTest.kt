/*
 * Checks where the splash screen sends the app by letting it finish and reading the activity it
 * started. The route depends on the stored language choice and on which kind of user is signed in.
 */
package com.lorderia.passportscanner

import com.lorderia.passportscanner.activities.LanguageSelectionActivity
import com.lorderia.passportscanner.activities.LoginActivity
import com.lorderia.passportscanner.activities.SplashActivity
import com.lorderia.passportscanner.activities.passportMovements.MovementsActivity
import com.lorderia.passportscanner.activities.passportScanner.MainActivity
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import com.ralnevio.documentreader.api.DocumentReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private fun routeFromSplash(): String {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { activity.isFinishing }
        return nextStarted(activity)!!.component!!.className
    }

    @Test
    fun firstLaunchRoutesToLanguageSelectionAfterTheRefusedLicence() {
        assertEquals(LanguageSelectionActivity::class.java.name, routeFromSplash())
        // The splash leaves the reader uninitialised here.
        assertFalse(DocumentReader.Instance().documentReaderIsReady)
    }

    @Test
    fun routesByStoredUserAndType() {
        // A stored language choice skips language selection, so with no user the splash goes to
        // sign-in.
        SharedPrefHelper.setSharedInt(RuntimeEnvironment.getApplication(), "userChooseLanguage", 1)
        assertEquals(LoginActivity::class.java.name, routeFromSplash())
        signIn("agent", "agent123")
        assertEquals(MainActivity::class.java.name, routeFromSplash())
        // Clears every Realm object, the stored agent included, so only the mover is signed in
        // next.
        io.realm.Realm.getDefaultInstance().use { it.deleteAll() }
        signIn("mover", "mover123")
        assertEquals(MovementsActivity::class.java.name, routeFromSplash())
    }
}
