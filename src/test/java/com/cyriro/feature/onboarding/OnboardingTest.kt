/*
 * Walks a signed-in user through the pager of OnboardingCreateAccountActivity: name, study time,
 * free plan, then a content-version picker. It checks that this ends on the dashboard with the
 * choices saved. It then takes an exam, logs out, clears the local cache and preferences, and logs
 * in again. The name, study time, content version and exam count must all come back from the
 * backend.
 */
package com.cyriro.feature.onboarding

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.cyriro.App
import com.cyriro.account.SocialAccountManager
import com.cyriro.billing.Tier
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.exam.ExamConfig
import com.cyriro.feature.login.AuthActivity
import com.cyriro.io
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.launch.started
import com.cyriro.feature.launch.waitFor
import com.cyriro.signInWithBank
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Test
    fun namesStudyTimeAndPlanLeadToTheDashboardAfterAVersionIsPicked() {
        val user = signInWithBank()
        val activity = Robolectric.buildActivity(OnboardingCreateAccountActivity::class.java,
            OnboardingCreateAccountActivity.createIntent(App.instance)).setup().visible().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        activity.findViewById<TextInputLayout>(R.id.textFirstName).editText!!.setText("Dana")
        activity.findViewById<View>(R.id.buttonContinue).performClick()
        // Each tap moves the pager on. Waiting for currentItem keeps the next click from landing
        // before its page is current.
        waitFor { pager.currentItem == 1 }
        activity.findViewById<View>(R.id.buttonAfternoon).performClick()
        waitFor { pager.currentItem == 2 }
        activity.findViewById<View>(R.id.buttonFree).performClick()

        // The stand-in offers 1.0.1 and 2.0.0: one a major version, so a picker
        val picker = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null } }!!
        // The picker's rows are read as strings from its adapter, and the one ending in (2.0.0) is
        // picked.
        val items = (0 until picker.listView.count).map { picker.listView.adapter.getItem(it).toString() }
        val pick = items.indexOfFirst { it.endsWith("(2.0.0)") }
        assertEquals(2, items.size)
        // A null view and an id of 0 are enough for the list to report the click.
        picker.listView.performItemClick(null, pick, 0)
        assertEquals(DashboardActivity::class.java.name, activity.started())

        assertEquals("Dana", AccountManager.loadCurrentUser()!!.firstName)
        with(AccountManager.appMetadata!!) {
            // The afternoon choice is expected to store 13 * 60, which is 780.
            assertEquals(13 * 60, studyTimePreference)
            assertEquals(true, isOnboarded)
            assertEquals("2.0.0", currentContentVersion)
        }

        // An exam, then the same account on a cleared device: what it did comes back from the backend
        io {
            // A two-question free-tier exam is generated and graded, giving one exam for the
            // backend to return later.
            val exam = ExamRepository.generateExam(ExamConfig(questionCount = 2), Tier.FREE).blockingGet()
            ExamRepository.gradeInProgressExam(exam.exam, exam.questions, false).blockingGet()
            // Logging out, clearing the local cache and then running the sync tasks leaves the
            // data only on the backend.
            SocialAccountManager.logOut().blockingAwait()
            App.instance.syncManager.clearLocalCache()
            App.instance.syncManager.runSyncTasks()
        }
        // Clearing this preferences file removes what the app kept on the device.
        App.instance.getSharedPreferences("pocketpreppref", 0).edit().clear().commit()
        val login = Robolectric.buildActivity(AuthActivity::class.java, AuthActivity.createIntent(App.instance, "login")).setup().visible().get()
        login.findViewById<TextInputLayout>(R.id.textEmail).editText!!.setText(user.email)
        login.findViewById<TextInputLayout>(R.id.textPassword).editText!!.setText("secret1")
        login.findViewById<View>(R.id.buttonLogin).performClick()
        assertEquals(DashboardActivity::class.java.name, login.started())
        assertEquals("Dana", AccountManager.loadCurrentUser()!!.firstName)
        assertEquals(13 * 60 to "2.0.0", AccountManager.appMetadata!!.run { studyTimePreference to currentContentVersion })
        // The cached question set must be the version picked in the dialog.
        assertEquals("2.0.0", io { QuestionCache.questionsMetadata.blockingGet().get().version })
        // Exactly the one exam taken above must come back.
        assertEquals(1, io { ExamRepository.loadExams().blockingGet().size })
    }
}
