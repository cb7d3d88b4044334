/*
 * Gives Robolectric tests a way to work the question screens like a user. waitFor pumps the main
 * looper until a condition holds. launch and next build activities from intents. texts,
 * shownQuestion and tapAnswer read what is visible and click it. shownQuestion returns the page
 * view that tapAnswer then searches for an answer row.
 */
package com.cyriro.feature.exam

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.account.HtmlFormatter
import com.cyriro.ceh.R
import com.cyriro.data.Question
import com.cyriro.data.store.QuestionCache
import com.cyriro.io
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helpers that drive the screens as a user would. */
object Screens {
    /** Runs the main looper and the app's background work until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        // Up to 100 rounds of idling, checking and sleeping 100 ms, so about ten seconds. done is
        // checked once more after the last round, and if it is still false the test fails with
        // "timed out".
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
        assertTrue("timed out", done())
    }

    /**
     * The activity class comes from the intent's component, so the intent must name one or the !!
     * throws. setup() takes the activity through create, start and resume.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The activity [from] starts next, launched. */
    fun <T : Activity> next(from: Activity): T {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda stores it in started
        // instead of asking a second time.
        waitFor { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        return launch(started!!)
    }

    /**
     * Depth-first. A view that is not shown, because it or an ancestor is hidden, adds nothing.
     * Buttons count because they are TextViews.
     */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The question the shown QuestionFragment of [activity] asks. */
    fun shownQuestion(activity: AppCompatActivity): Pair<View, Question> {
        // single fails unless exactly one QuestionFragment is menu-visible.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<QuestionFragment>().single { it.isMenuVisible }.view!!
        val text = page.findViewById<TextView>(R.id.textQuestion).text.toString()
        // Each cached question's HTML is rendered and compared with the displayed text. Two
        // questions that render alike make single fail.
        return page to io { QuestionCache.allQuestions.blockingGet().values.single { HtmlFormatter.toSpanned(it.question).toString() == text } }
    }

    /** Taps the answer [answer] of the shown question. */
    fun tapAnswer(page: View, answer: String) {
        val list = page.findViewById<RecyclerView>(R.id.list)
        // Only rows currently laid out as children of the list are searched, and exactly one of
        // them must show the rendered, trimmed answer.
        val shown = HtmlFormatter.toSpanned(answer).toString().trim()
        (0 until list.childCount).map { list.getChildAt(it) }.single { shown in texts(it) }.performClick()
    }
}
