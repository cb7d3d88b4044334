/*
 * Shows a list of question records for one index, with a message when the list is empty, and
 * forwards row taps to a Listener. newInstance puts the records in the app-wide cache under a key
 * built from the index. onCreate reads them back, falling back to an empty list, and
 * onSaveInstanceState writes them again so a recreated fragment finds them under the same key. The
 * Listener is resolved in onAttach, before onViewCreated builds the adapter that calls it.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyriro.App
import com.cyriro.base.BaseFragment
import com.cyriro.ceh.R
import com.cyriro.model.QuestionRecord
import kotlinx.android.synthetic.main.fragment_exam_questions.*
import java.util.ArrayList

class ExamQuestionsFragment : BaseFragment() {

    /**
     * Read lazily from the arguments that newInstance sets; reading it when there are no arguments
     * throws.
     */
    private val index: Int by lazy(LazyThreadSafetyMode.NONE) { arguments!!.get(ARG_INDEX) as Int }
    private val emptyMessage: String by lazy(LazyThreadSafetyMode.NONE) { arguments!!.get(ARG_EMPTY_MESSAGE) as String }

    private lateinit var listener: Listener
    private lateinit var records: List<QuestionRecord>
    private lateinit var adapter: RecordAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val parentFragment = parentFragment
        // The parent fragment is checked first, so a nested fragment reports to its parent even
        // when the hosting context also implements Listener.
        if (parentFragment != null && parentFragment is Listener) {
            listener = parentFragment
        } else if (this.context is Listener) {
            listener = this.context as Listener
        } else {
            throw IllegalStateException(ExamQuestionsFragment::class.java.simpleName
                    + " must be attached to a parent that implements the class passed in onAttach")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no cache entry for this key the result is null, and records becomes an empty
        // list.
        val cachedRecords = App.instance.getCachedData(buildKey(index)) as List<QuestionRecord>?
        records = cachedRecords ?: ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_exam_questions, container, false /* attachToRoot */)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writing the records back keeps them under this index's key for the next onCreate of a
        // recreated fragment.
        App.instance.cacheData(buildKey(index), records)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        list.layoutManager = layoutManager
        // The click lambda passes the whole records list along with the tapped position and
        // record.
        adapter = RecordAdapter({ position, record -> listener.onQuestionSelected(position, records, record) })
        adapter.setRecords(records)
        // The empty message is only made visible here; otherwise its visibility comes from the
        // layout.
        if (records.isEmpty()) {
            textEmpty.text = emptyMessage
            textEmpty.visibility = View.VISIBLE
        }
        list.adapter = adapter
    }

    interface Listener {
        fun onQuestionSelected(position: Int, records: List<QuestionRecord>, record: QuestionRecord)
    }

    companion object {
        private const val ARG_INDEX = "index"
        private const val ARG_EMPTY_MESSAGE = "empty_message"

        fun newInstance(index: Int, records: List<QuestionRecord>?, emptyMessage: String): ExamQuestionsFragment {
            val fragment = ExamQuestionsFragment()

            val args = Bundle()
            args.putInt(ARG_INDEX, index)
            args.putString(ARG_EMPTY_MESSAGE, emptyMessage)
            // The records go through the app-wide cache instead of the arguments bundle
            App.instance.cacheData(buildKey(index), records)
            fragment.arguments = args

            return fragment
        }

        /**
         * Because the key includes the index, fragments with different indexes keep separate cache
         * entries, while two fragments with the same index share one.
         */
        private fun buildKey(index: Int): String = "ExamQuestionsFragment.exam_questions.$index"
    }
}
