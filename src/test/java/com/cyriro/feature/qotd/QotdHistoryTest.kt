/*
 * Seeds two question-of-the-day answers: a correct one dated a day ago and a wrong one today. It
 * then checks the history screen's totals, its row order, the detail screen's explanation, and the
 * order after the filter dialog. settle pumps the main looper between steps.
 */
package com.cyriro.feature.qotd

import android.os.Looper
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.ceh.R
import com.cyriro.data.store.QotdRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.io
import com.cyriro.signInWithBank
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date
import java.util.concurrent.TimeUnit

/** The question-of-the-day history after two answered questions of the day, and its detail screen. */
@RunWith(RobolectricTestRunner::class)
class QotdHistoryTest {

    private fun settle(until: () -> Boolean = { false }) {
        // Up to 60 rounds of about 100 ms. Unlike waitFor it never fails, and the default
        // condition runs all rounds, about six seconds.
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun historyShowsTheAnsweredQuestionsSortsAndOpensTheDetail() {
        signInWithBank()
        val (yesterday, today) = io {
            // Only questions with an explanation are taken, since the detail check reads one.
            val questions = QuestionCache.allQuestions.blockingGet().values.filter { !it.explanation.isNullOrBlank() }.take(2)
            QotdRepository.submitAnswer(questions[0], questions[0].answer, true, Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))).blockingAwait()
            // Submitted as wrong with a text that is not an answer.
            QotdRepository.submitAnswer(questions[1], "not an answer", false, Date()).blockingAwait()
            questions
        }
        val activity = Robolectric.buildActivity(QuestionOfTheDayHistoryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun rows() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textQuestion).text.toString() }
        fun plain(html: String) = Html.fromHtml(html).toString()
        settle { list.childCount == 2 }
        // One right out of two attempted gives 50%, and the streak is expected to read 2.
        assertEquals(listOf("1", "2", "50%", "2"), listOf(R.id.textCorrect, R.id.textAttempted, R.id.textPercentCorrect, R.id.textCurrentStreak).map { text(it) })
        // Rows are compared as plain text rendered from their HTML, with today's question above
        // yesterday's.
        assertEquals(listOf(today, yesterday).map { plain(it.question) }, rows())

        list.getChildAt(0).performClick()
        // The detail screen is built from the intent the row click started.
        val detail = Robolectric.buildActivity(QuestionOfTheDayDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        settle()
        detail.findViewById<View>(R.id.buttonShowExplanation).performClick()
        // The first row is today's question, so its explanation is the one expected.
        assertEquals(plain(today.explanation!!), detail.findViewById<TextView>(R.id.textExplanation).text.toString())

        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_filter, 0)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Choosing the second option and confirming must put yesterday's question first.
        dialog.selectedIndex = 1
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        settle { rows().firstOrNull() == plain(yesterday.question) }
        assertEquals(listOf(yesterday, today).map { plain(it.question) }, rows())
    }
}
