/*
 * Shows a past question of the day read-only, already marked complete, with its date in the
 * toolbar. The QuestionRecord reaches this activity through the App data cache under the key
 * "record", not through Intent extras. createIntent stores it there, canProceed reads it back into
 * the lateinit field, and onSaveInstanceState stores it again so recreation finds it. Answer
 * callbacks from the question fragment are ignored, and the chosen answers it shows come from the
 * record.
 */
package com.cyriro.feature.qotd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.account.DateFormatters
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.data.Question
import com.cyriro.feature.exam.QuestionFragment
import com.cyriro.model.QuestionRecord
import kotlinx.android.synthetic.main.activity_question_of_the_day_detail.*

class QuestionOfTheDayDetailActivity : BaseActivity(), QuestionFragment.QuestionFragmentListener {
  private lateinit var record: QuestionRecord

  override fun createRootView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.activity_question_of_the_day_detail, parent, false)
  }

  override fun initView(rootView: View, savedInstanceState: Bundle?) {
    toolbar.setTitle(R.string.qotd_detail_title)
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    toolbar.setNavigationOnClickListener { onBackPressed() }

    // When qotdDate is null, the subtitle shows "N/A" and the fragment below falls back to the
    // current time.
    val completed = record.metric.qotdDate?.let { DateFormatters.shortDate.format(it) } ?: "N/A"
    val subtitle = String.format(getString(R.string.qotd_detail_attempted), completed)
    toolbar.subtitle = subtitle

    // Reuses the fragment under the "question_frag" tag after recreation, so a second copy is not
    // added. A new fragment is created and committed only when none exists.
    val questionFragment = supportFragmentManager.findFragmentByTag("question_frag") as? QuestionFragment
      ?: QuestionFragment.create(
        record.question,
        QuestionFragment.QuestionMode.IS_COMPLETE,
        record.metric.qotdDate?.time ?: System.currentTimeMillis(),
      ).also { fragment ->
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.root_question_fragment, fragment, "question_frag")
        transaction.commit()
      }

    buttonShowExplanation.setOnClickListener {
      questionFragment.showExplanation()
    }
  }

  override fun canProceed(savedInstanceState: Bundle?): Boolean {
    // Returns false when nothing is cached, and record then stays uninitialized. Any later read of
    // record would throw.
    val savedRecord = App.instance.getCachedData("record") as QuestionRecord?
    if (savedRecord != null) {
      this.record = savedRecord
      return true
    }
    return false
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    App.instance.cacheData("record", record)
  }

  override fun onAnswerSelected(answer: String) {
    // Do nothing
  }

  override fun getChosenAnswers(question: Question): Set<String> {
    // Returns the record's tags for every question passed in, ignoring the question argument.
    return record.tags
  }

  companion object Launcher {
    fun createIntent(context: Context, record: QuestionRecord): Intent {
      // The Intent carries no extras; the record lives only in the app cache. Calling this again
      // before the activity reads the cache replaces the earlier record.
      return Intent(context, QuestionOfTheDayDetailActivity::class.java).apply {
        App.instance.cacheData("record", record)
      }
    }
  }
}
