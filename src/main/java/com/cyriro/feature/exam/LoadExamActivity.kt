/*
 * Generates an exam from an ExamConfig and the current subscription tier, then hands it to
 * ExamActivity and finishes itself, so going back from the exam skips this screen. Missing config
 * extras fall back to the defaults. On failure it shows a no-questions message for
 * NoMetricsException and a general load error otherwise, then finishes.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.account.SubscriptionManager
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.store.ExamRepository
import com.cyriro.exam.ExamConfig
import com.cyriro.exam.ExamDisplayConfig
import timber.log.Timber

/**
 * Builds the exam an [ExamConfig] describes, then opens it.
 */
class LoadExamActivity : BaseActivity() {

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_load_exam, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        val config = intent.getParcelableExtra<ExamConfig>(EXTRA_CONFIG) ?: ExamConfig.createDefault()
        val displayConfig = intent.getParcelableExtra<ExamDisplayConfig>(EXTRA_DISPLAY_CONFIG) ?: ExamDisplayConfig.createDefault()

        // The subscription tier is read once, at the moment generation starts.
        ExamRepository.generateExam(config, SubscriptionManager.currentTier())
            .autoDisposeWithActivity(this)
            .subscribe({ examQuestions ->
                startActivity(ExamActivity.createIntent(this, examQuestions.exam, examQuestions.questions, displayConfig, false))
                finish()
            }, {
                Timber.e(it)
                toast(getString(if (it is ExamRepository.NoMetricsException) R.string.exam_no_questions else R.string.exam_load_error))
                finish()
            })
    }

    companion object {
        private const val EXTRA_CONFIG = "config"
        private const val EXTRA_DISPLAY_CONFIG = "display_config"

        /**
         * Null configs go in as null extras, which getParcelableExtra returns as null, so initView
         * falls back to the defaults.
         */
        fun createIntent(context: Context, config: ExamConfig? = null, displayConfig: ExamDisplayConfig? = null): Intent {
            return Intent(context, LoadExamActivity::class.java)
                .putExtra(EXTRA_CONFIG, config)
                .putExtra(EXTRA_DISPLAY_CONFIG, displayConfig)
        }
    }
}
