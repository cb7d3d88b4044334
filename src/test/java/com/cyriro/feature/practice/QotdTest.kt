/*
 * Drives DashboardActivity and PracticeActivity through the Screens helpers. The dashboard's swipe
 * stack is polled for the card text, the practice page's question is matched against the cache,
 * and an answer row is tapped. The test then checks the result text, the card's disappearance, the
 * explanation button and the metadata counters.
 */
package com.cyriro.feature.practice

import android.view.View
import com.cyriro.App
import com.cyriro.ceh.R
import com.cyriro.feature.dashboard.DashboardActivity
import kotlinx.android.synthetic.main.activity_dashboard.swipeStack
import com.cyriro.data.store.AccountManager
import com.cyriro.feature.exam.Screens.launch
import com.cyriro.feature.exam.Screens.shownQuestion
import com.cyriro.feature.exam.Screens.tapAnswer
import com.cyriro.feature.exam.Screens.texts
import com.cyriro.feature.exam.Screens.waitFor
import com.cyriro.signInWithBank
import kotlinx.android.synthetic.main.activity_practice.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Today's question answered in practice, right by one user and wrong by another; once answered it stays answered. */
@RunWith(RobolectricTestRunner::class)
class QotdTest {

    private fun open(): PracticeActivity {
        val practice = launch<PracticeActivity>(PracticeActivity.createIntent(App.instance, qotd = true))
        // Waits until some fragment has a view, so shownQuestion has a page to read.
        waitFor { practice.supportFragmentManager.fragments.any { it.view != null } }
        return practice
    }

    @Test
    fun todaysQuestionIsAnsweredRightAndWrong() {
        for ((right, shown) in listOf(true to "Correct!", false to "Incorrect")) {
            signInWithBank()
            val dashboard = launch<DashboardActivity>(DashboardActivity.createIntent(App.instance))
            val qotdCard = App.instance.getString(R.string.qotd_question_ready)
            // texts sees only shown views, so the card counts as present only while it is visible.
            waitFor { qotdCard in texts(dashboard.swipeStack) }
            val practice = open()
            val (page, question) = shownQuestion(practice)
            // The first distractor is used as the wrong answer.
            tapAnswer(page, if (right) question.answer else question.distractors.first())
            waitFor { shown in texts(practice.window.decorView) }
            // The dashboard stays open behind the practice screen, and its card must go once the
            // answer is recorded.
            waitFor { qotdCard !in texts(dashboard.swipeStack) }
            assertFalse(qotdCard in texts(dashboard.swipeStack))
            assertEquals(View.VISIBLE, practice.buttonShowExplanation.visibility)
            val metadata = AccountManager.appMetadata!!
            // The counts must reflect only this round: one attempt, and one correct answer only on
            // the right round.
            assertEquals(1 to (if (right) 1 else 0), metadata.attemptedQotDAnswers to metadata.correctQotDAnswers)
        }
        // Opened again, the question shows the answer given and its explanation
        val again = open()
        // This is the second round's user, who has already answered, so the button shows at once.
        assertEquals(View.VISIBLE, again.buttonShowExplanation.visibility)
        again.buttonShowExplanation.performClick()
        val (page, question) = shownQuestion(again)
        // Only the first 20 characters of the explanation are looked for in the page's joined
        // texts.
        assert(question.explanation!!.take(20) in texts(page).joinToString())
    }
}
