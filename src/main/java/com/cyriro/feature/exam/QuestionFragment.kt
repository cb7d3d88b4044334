/*
 * Shows one question and its answer list in one of three modes. The factory methods cache the
 * Question under a key built from its serial, and the arguments carry only the serial, the mode
 * ordinal, and a flag or a seed. canProceed reads these back and stops if the cached question is
 * gone. The host activity must implement QuestionFragmentListener: chosen answers are reported
 * through it, and the answers to mark come from it. The host may call setFlagged and
 * showExplanation at any time, and they change the UI only while a view exists.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.account.HtmlFormatter
import com.cyriro.base.BaseFragment
import com.cyriro.ceh.R
import com.cyriro.data.Question
import java.util.Random

/**
 * One question with its answers. In [QuestionMode.IS_EXAM] an answer is only chosen, in [QuestionMode.IS_STUDY]
 * choosing one shows whether it was right, and in [QuestionMode.IS_COMPLETE] the chosen and right answers are shown.
 */
class QuestionFragment : BaseFragment() {

    enum class QuestionMode { IS_EXAM, IS_STUDY, IS_COMPLETE }

    /**
     * onAttach casts the host context to this interface, so a host that doesn't implement it fails
     * there.
     */
    interface QuestionFragmentListener {
        fun onAnswerSelected(answer: String)

        /** The answers chosen so far for [question]. */
        fun getChosenAnswers(question: Question): Set<String>
    }

    private lateinit var question: Question
    private lateinit var mode: QuestionMode
    private lateinit var listener: QuestionFragmentListener
    /**
     * Kept across recreation by onSaveInstanceState. A saved value wins over the argument.
     */
    private var isFlagged = false

    /**
     * Held only while the view exists and cleared in onDestroyView. Until then, setFlagged and
     * showExplanation leave the UI alone.
     */
    private var iconFlagged: View? = null
    private var textExplanation: TextView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as QuestionFragmentListener
    }

    override fun canProceed(savedInstanceState: Bundle?): Boolean {
        val args = arguments!!
        // A missing cache entry stops the fragment.
        question = App.instance.getCachedData(buildKey(args.getString(ARG_SERIAL)!!)) as Question? ?: return false
        // The mode is restored from its ordinal, so reordering QuestionMode changes the meaning of
        // stored arguments.
        mode = QuestionMode.values()[args.getInt(ARG_MODE)]
        isFlagged = savedInstanceState?.getBoolean(ARG_FLAGGED) ?: args.getBoolean(ARG_FLAGGED)
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(ARG_FLAGGED, isFlagged)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textPassage = view.findViewById<TextView>(R.id.textPassage)
        // The passage view is shown only for a non-blank passage.
        if (!question.passage.isNullOrBlank()) {
            textPassage.text = HtmlFormatter.toSpanned(question.passage!!)
            textPassage.visibility = View.VISIBLE
        }
        view.findViewById<TextView>(R.id.textQuestion).text = HtmlFormatter.toSpanned(question.question)
        iconFlagged = view.findViewById(R.id.iconFlagged)
        textExplanation = view.findViewById(R.id.textExplanation)
        setFlagged(isFlagged)

        // The same seed gives the same order of answers each time the question is shown
        val seed = arguments!!.getLong(ARG_SEED, question.serial.hashCode().toLong())
        // Uses the right answers, or the single answer when that list is empty, plus the
        // distractors, shuffled by the seeded Random.
        val answers = (question.answers.ifEmpty { listOf(question.answer) } + question.distractors).shuffled(Random(seed))
        val selected = listener.getChosenAnswers(question)

        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(context)
        list.isNestedScrollingEnabled = false
        // Exam and study modes preselect only the first chosen answer and report taps. Complete
        // mode marks the whole chosen set and takes no taps.
        list.adapter = when (mode) {
            QuestionMode.IS_EXAM -> AnswerAdapter(answers, selected.firstOrNull()) { listener.onAnswerSelected(it) }
            QuestionMode.IS_STUDY -> SingleAnswerAdapter(question, answers, selected.firstOrNull()) { listener.onAnswerSelected(it) }
            QuestionMode.IS_COMPLETE -> MultiAnswerAdapter(question, answers, selected)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        iconFlagged = null
        textExplanation = null
    }

    fun setFlagged(flagged: Boolean) {
        // The state is stored even with no view, and onViewCreated applies it when the view is
        // built.
        isFlagged = flagged
        iconFlagged?.visibility = if (flagged) View.VISIBLE else View.GONE
    }

    fun showExplanation() {
        val explanation = question.explanation
        // Falls back to a no-explanation message for a null or blank explanation.
        textExplanation?.text = if (explanation.isNullOrBlank()) getString(R.string.no_explanation) else HtmlFormatter.toSpanned(explanation)
        textExplanation?.visibility = View.VISIBLE
    }

    companion object {
        private const val ARG_SERIAL = "serial"
        private const val ARG_MODE = "mode"
        private const val ARG_FLAGGED = "flagged"
        private const val ARG_SEED = "seed"

        /**
         * Without a seed, the answer order follows the serial's hash, so it is the same each time.
         */
        fun newInstance(question: Question, mode: QuestionMode, isFlagged: Boolean): QuestionFragment {
            return build(question, mode, Bundle().apply { putBoolean(ARG_FLAGGED, isFlagged) })
        }

        /** A question answered at [seed] (its time in ms), which orders its answers as they were shown. */
        fun create(question: Question, mode: QuestionMode, seed: Long): QuestionFragment {
            return build(question, mode, Bundle().apply { putLong(ARG_SEED, seed) })
        }

        /**
         * Each call overwrites the cache entry for that serial, so the latest Question object
         * wins.
         */
        private fun build(question: Question, mode: QuestionMode, args: Bundle): QuestionFragment {
            // The question goes through the app-wide cache instead of the arguments bundle
            App.instance.cacheData(buildKey(question.serial), question)
            args.putString(ARG_SERIAL, question.serial)
            args.putInt(ARG_MODE, mode.ordinal)
            return QuestionFragment().apply { arguments = args }
        }

        private fun buildKey(serial: String): String = "QuestionFragment.question.$serial"
    }
}
