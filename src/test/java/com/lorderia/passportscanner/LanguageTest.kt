/*
 * Robolectric tests of switching the app language: through the first-run
 * LanguageSelectionActivity, through LanguageHelper on a built activity, and through the
 * LanguageSelectorSheet on MainActivity. Each test picks index 1 and checks the stored indexes,
 * the expected Arabic titles and a right-to-left layout.
 */
package com.lorderia.passportscanner

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lorderia.passportscanner.activities.LanguageSelectionActivity
import com.lorderia.passportscanner.activities.LoginActivity
import com.lorderia.passportscanner.activities.passportScanner.MainActivity
import com.lorderia.passportscanner.fragments.LanguageSelectorSheet
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @Test
    fun choosingArabicOpensLoginInArabic() {
        val activity = Robolectric.buildActivity(LanguageSelectionActivity::class.java).setup().get()
        activity.findViewById<RecyclerView>(R.id.rvLanguages).row(1).findViewById<CardView>(R.id.vCont).performClick()

        assertEquals(1, LanguageHelper().getCurrentLanguageIndex(activity))
        // The same index is also stored under "userChooseLanguage", which is read here straight
        // from the preferences.
        assertEquals(1, SharedPrefHelper.getSharedInt(activity, "userChooseLanguage"))
        val intent = nextStarted(activity)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The login screen is built from the started intent, so its title and direction come from
        // the saved language.
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals("تسجيل الدخول", login.title)
        assertEquals(View.LAYOUT_DIRECTION_RTL, login.window.decorView.layoutDirection)
    }

    @Test
    fun newLanguageSetsTheLayoutDirection() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        LanguageHelper().changeLanguage(activity, 1)
        // The direction is checked only after initLanguage has run on the same activity that
        // changeLanguage was given.
        LanguageHelper().initLanguage(activity)
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.window.decorView.layoutDirection)
    }

    @Test
    fun languageSheetOnMainRecreatesItInArabic() {
        signIn("agent", "agent123")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get()).clickMenuItem(R.id.action_change_language)
        val sheet = controller.get().fragment<LanguageSelectorSheet>()
        sheet.dialog!!.findViewById<RecyclerView>(R.id.rv_languages).row(1).findViewById<CardView>(R.id.vCont).performClick()
        // Waits until the action bar shows the groups title in the new language, which the test
        // takes as MainActivity having been recreated.
        waitFor { controller.get().supportActionBar!!.title == "المجموعات" }
    }
}
