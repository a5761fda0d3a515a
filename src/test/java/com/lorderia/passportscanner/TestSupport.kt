package com.lorderia.passportscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorderia.passportscanner.data.entities.Group
import com.lorderia.passportscanner.data.repositories.PassportsRepository
import io.realm.Realm
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.LoginViewModel
import com.lorderia.passportscanner.helpers.WebServiceHelper
import com.lorderia.passportscanner.webServices.requests.LoginRequest
import com.lorderia.passportscanner.webServices.responses.LoginResponse
import com.ralnevio.documentreader.api.results.DocumentReaderResults
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.nio.file.Paths

private var running: StubServer? = null

/** The stand-in web service on the port the URL strings name, started once for all tests. */
val server: StubServer
    get() = running ?: StubServer(8765, Paths.get("../stubs/server/users.csv")).also { running = it }

/** Runs [block] while the web service is down. */
fun withServerDown(block: () -> Unit) {
    running?.stop()
    running = null
    try { block() } finally { server }
}

fun RecyclerView.row(position: Int): View {
    measure(0, 0)
    layout(0, 0, 1000, 2000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The text of the newest snackbar shown on [activity]. */
fun snackbarText(activity: Activity): String? {
    shadowOf(Looper.getMainLooper()).idle()
    fun find(view: View): TextView? = if (view.id == com.google.android.material.R.id.snackbar_text) view as TextView
        else (view as? ViewGroup)?.let { group -> (group.childCount - 1 downTo 0).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(activity.window.decorView)?.text?.toString()
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Presses the newest dialog's [button]. */
fun press(button: Int) {
    latestDialog().getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun dialogMessage(): String = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** A stored group with [passports] passports saved through the app's repository. */
fun storeGroup(name: String, vararg passports: String): String {
    val group = Group()
    group.name = name
    Realm.getDefaultInstance().use { it.copyToRealmOrUpdate(group) }
    val repository = PassportsRepository(RuntimeEnvironment.getApplication())
    passports.forEach { repository.savePassport(group.id, "MRZ-$it", "JOHN SMITH", it, bitmap(), bitmap(Color.RED)) }
    return group.id
}

/** Runs the main looper until [condition] holds, while the AsyncTasks work on their threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The activity's fragment of type [T], once it is there. */
inline fun <reified T> FragmentActivity.fragment(): T {
    waitFor { supportFragmentManager.fragments.any { it is T } }
    return supportFragmentManager.fragments.filterIsInstance<T>()[0]
}

/** Types the credentials into the sign-in form under [root] and presses its button. */
fun typeLogin(root: View, userName: String, password: String) {
    root.findViewById<EditText>(R.id.etUserName).setText(userName)
    root.findViewById<EditText>(R.id.etPassword).setText(password)
    root.findViewById<Button>(R.id.btnLogin).performClick()
}

/** Waits for an upload to end: true when the screen closed on success, false after a failure toast. */
fun uploaded(activity: Activity): Boolean {
    waitFor { activity.isFinishing || ShadowToast.getTextOfLatestToast() != null }
    return activity.isFinishing
}

/** Holds the AsyncTasks' background work until the returned executor's runAll. */
fun holdBackgroundWork(): PausedExecutorService = PausedExecutorService().also { ShadowPausedAsyncTask.overrideExecutor(it) }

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
    textFields[146] = "PAUL"
    textFields[126] = "SMITH"
    textFields[8] = "M"
    textFields[2] = number
    graphicFields[207] = bitmap()
    if (portrait) graphicFields[201] = bitmap(Color.RED)
}
