package com.lorderia.passportscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.LoginViewModel
import com.lorderia.passportscanner.helpers.WebServiceHelper
import com.lorderia.passportscanner.webServices.requests.LoginRequest
import com.lorderia.passportscanner.webServices.responses.LoginResponse
import com.ralnevio.documentreader.api.results.DocumentReaderResults
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.nio.file.Paths

/** The stand-in web service on the port the URL strings name, started once for all tests. */
val server: StubServer by lazy { StubServer(8765, Paths.get("../stubs/server/users.csv")) }

/** Runs the main looper until [condition] holds, while the AsyncTasks work on their threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

/** Signs in through the app's own request and stores the user as LoginActivity does. */
fun signIn(userName: String, password: String): User {
    server
    val model = LoginViewModel(userName, password)
    val request = LoginRequest()
    request.model = model
    val result = WebServiceHelper().doLogin(request, RuntimeEnvironment.getApplication())
    UsersRepository().saveLoginInfo(model, LoginResponse(result.result))
    return UsersRepository().getLoggedUser()!!
}

fun bitmap(color: Int = Color.BLUE): Bitmap {
    val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    return bitmap
}

/** What the reader hands back from a scan. */
fun scan(mrz: String, number: String, portrait: Boolean = true) = DocumentReaderResults().apply {
    textFields[51] = mrz
    textFields[9] = "JOHN"
    textFields[8] = "SMITH"
    textFields[2] = number
    graphicFields[207] = bitmap()
    if (portrait) graphicFields[201] = bitmap(Color.RED)
}
