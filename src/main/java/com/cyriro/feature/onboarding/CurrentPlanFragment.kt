/*
 * Shows the free-plan step of onboarding. The premium button hands control to the host's upgrade
 * flow, and the free button moves the pager on. Once the view exists, the free question count is
 * filled in from the question cache. Each button reports to analytics: the premium click tracks
 * before it delegates, while the free click advances first and tracks after.
 */
package com.cyriro.feature.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithFragment
import com.cyriro.core.formatWithCommas
import com.cyriro.data.store.QuestionCache
import kotlinx.android.synthetic.main.fragment_onboarding_current_plan.*
import timber.log.Timber

class CurrentPlanFragment : OnboardingStepFragment() {

    companion object {

        /**
         * Returns the fragment with an empty arguments bundle, so no values are passed in.
         */
        fun create(): CurrentPlanFragment {
            val fragment = CurrentPlanFragment()

            val bundle = Bundle()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_current_plan, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonPremium.setOnClickListener {
            AnalyticsTracker.trackExplorePremium()
            host.onUpgradeRequested()
        }

        buttonFree.setOnClickListener {
            host.next()
            AnalyticsTracker.trackContinueWithFreeCurrentPlan()
        }

        loadPracticeQuestionCount()
    }

    private fun loadPracticeQuestionCount() {
        // The subscription goes through autoDisposeWithFragment(this) and writes the free count
        // with comma grouping. On error it only logs, so the text stays as the layout set it.
        QuestionCache.questionStats
            .autoDisposeWithFragment(this)
            .subscribe({
                textPracticeQuestions.text = it.freeCount.formatWithCommas()
            }, {
                Timber.e(it)
            })
    }
}
