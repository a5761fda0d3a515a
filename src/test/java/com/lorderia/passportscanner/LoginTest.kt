/*
 * Robolectric tests of LoginActivity: which screen each user type opens, the length checks that
 * run before any request, how the token form encodes credentials, and the messages for refused
 * credentials and an unreachable server. The successful tests also check what UsersRepository
 * keeps as the signed-in user.
 */
package com.lorderia.passportscanner

import com.lorderia.passportscanner.activities.LoginActivity
import com.lorderia.passportscanner.activities.passportMovements.MovementsActivity
import com.lorderia.passportscanner.activities.passportScanner.MainActivity
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly built login screen.
     */
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun login(userName: String, password: String) = typeLogin(activity.window.decorView, userName, password)

    private fun waitForSnackbar(): String {
        var text: String? = null
        // also keeps each snackbar text read during the wait, so the text that ended the wait is
        // the one returned.
        waitFor { snackbarText(activity).also { text = it } != null }
        return text!!
    }

    @Test
    fun agentSignsInAndOpensGroups() {
        server
        login("agent", "agent123")
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        val user = UsersRepository().getLoggedUser()!!
        // The agent account must be stored with type 2 and umraCompanyId 7.
        assertEquals("agent" to 2, user.userName to user.type)
        assertEquals(7L, user.umraCompanyId)
    }

    @Test
    fun movementsUserOpensMovements() {
        server
        login("mover", "mover123")
        waitFor { activity.isFinishing }
        assertEquals(MovementsActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    /**
     * Two characters are too short for either field. The message must show at once, without
     * waiting, and no screen is started.
     */
    @Test
    fun shortFieldsShowTheRuleWithoutARequest() {
        login("ag", "agent123")
        assertEquals(string(R.string.please_enter_user_name), snackbarText(activity))
        login("agent", "ag")
        assertEquals(string(R.string.please_enter_password), snackbarText(activity))
        assertNull(nextStarted(activity))
    }

    @Test
    fun tokenRequestKeepsReservedCharactersOfTheCredentials() {
        // Each pair is split at its first "=" and then URL-decoded. If the values went out
        // unencoded, the "&" and "=" inside "p&ss=w%rd+1" would break the split, and "+" would
        // decode as a space.
        val form = LoginViewModel("ag+nt", "p&ss=w%rd+1").serviceFormat().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        assertEquals("ag+nt" to "p&ss=w%rd+1", form["username"] to form["password"])
    }

    @Test
    fun badCredentialsFailTheLogin() {
        server
        login("agent", "wrong-password")
        assertEquals(string(R.string.login_fail), waitForSnackbar())
        assertNull(UsersRepository().getLoggedUser())
    }

    @Test
    fun serverDownIsAServiceError() {
        withServerDown {
            login("agent", "agent123")
            assertEquals(string(R.string.service_error), waitForSnackbar())
        }
    }
}
