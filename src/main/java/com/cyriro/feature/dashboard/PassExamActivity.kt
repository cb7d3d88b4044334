/*
 * One activity holds three panels: the question, and a passed and a failed panel that replace it
 * when the matching button is pressed. "Not sure" schedules PromptPassFailJob to ask again after
 * the brand's delay and closes the screen. The passed panel lists the brand's related apps, each
 * opening its store page and logging a cross-sell; the failed panel leads to helpful info or a
 * message.
 */
package com.cyriro.feature.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.commit451.aloy.AloyAdapter
import com.cyriro.App
import com.cyriro.account.IntercomManager
import com.cyriro.account.UrlOpener
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.analytics2.PromptPassFailJob
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.shared.BrandConfig
import com.cyriro.viewholder.RelatedAppViewHolder
import kotlinx.android.synthetic.main.activity_pass_exam.*
import java.util.concurrent.TimeUnit

/**
 * The exit survey the pass/fail prompt (PromptPassFailJob) leads to: did the user pass the exam?
 * Passed: feedback and the brand's related apps. Failed: helpful info or contact. Not sure: asked again later.
 */
class PassExamActivity : BaseActivity() {

    companion object {
        /**
         * Used when the brand config sets no delay.
         */
        private const val DEFAULT_DAYS_AFTER_NOT_SURE = 7

        fun createIntent(context: Context): Intent {
            return Intent(context, PassExamActivity::class.java)
        }
    }

    private lateinit var adapterRelatedApps: AloyAdapter<BrandConfig.RelatedApp, RelatedAppViewHolder>

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_pass_exam, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.pass_exam_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Passed and failed only swap panels in this screen; nothing else is saved.
        buttonPassed.setOnClickListener {
            AnalyticsTracker.trackExitSurveyPassed()
            rootQuestion.visibility = View.GONE
            rootPassed.visibility = View.VISIBLE
        }
        buttonFailed.setOnClickListener {
            AnalyticsTracker.trackExitSurveyFailed()
            rootQuestion.visibility = View.GONE
            rootFailed.visibility = View.VISIBLE
        }
        buttonNotSure.setOnClickListener {
            AnalyticsTracker.trackNotSure()
            // With no config value, 7 days becomes 604,800,000 ms below.
            val days = App.instance.config.numberOfDaysAfterNotSureToPrompt ?: DEFAULT_DAYS_AFTER_NOT_SURE
            PromptPassFailJob.schedule(TimeUnit.DAYS.toMillis(days.toLong()))
            // Closes at once; the prompt comes back only through the scheduled job.
            finish()
        }

        buttonFeedback.setOnClickListener {
            AnalyticsTracker.trackFeedbackPassed()
            IntercomManager.showMessageComposer()
        }
        // The view holder's click reads the adapter's items at click time, after
        // adapterRelatedApps has been assigned.
        adapterRelatedApps = AloyAdapter({ parent, _ ->
            RelatedAppViewHolder.create(parent).apply {
                itemView.setOnClickListener {
                    val relatedApp = adapterRelatedApps.items[adapterPosition]
                    // The analytics id is the bundle identifier, else the package name, else an
                    // empty string.
                    AnalyticsTracker.trackCrossSell(relatedApp.bundleIdentifier ?: relatedApp.packageName.orEmpty())
                    UrlOpener(this@PassExamActivity).open("https://play.google.com/store/apps/details?id=${relatedApp.packageName}")
                }
            }
        }, { holder, _, relatedApp -> holder.bind(relatedApp) })
        // Spread into the vararg; no related apps in the config leaves the list empty.
        adapterRelatedApps.addAll(*App.instance.config.relatedApps.orEmpty().toTypedArray())
        listRelatedApps.layoutManager = LinearLayoutManager(this)
        listRelatedApps.adapter = adapterRelatedApps

        buttonHelpfulInfo.setOnClickListener {
            AnalyticsTracker.trackHelpfulInfoFailed()
            // Finished after starting the next screen, so back doesn't return to the survey.
            startActivity(HelpfulInfoActivity.createIntent(this))
            finish()
        }
        buttonContact.setOnClickListener {
            AnalyticsTracker.trackContactFailed()
            IntercomManager.showMessageComposer()
        }
    }
}
