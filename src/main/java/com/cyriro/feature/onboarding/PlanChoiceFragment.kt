/*
 * Offers three study times as buttons; one tap logs the choice, hands it to host and moves
 * onboarding to its next step. The fragment keeps nothing itself, so a choice lives only in what
 * host does with it.
 */
package com.cyriro.feature.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.ceh.R
import kotlinx.android.synthetic.main.fragment_onboarding_plan_choice.*

/** Onboarding step: when the user prefers to study. */
class PlanChoiceFragment : OnboardingStepFragment() {

    companion object {

        fun create(): PlanChoiceFragment {
            return PlanChoiceFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_plan_choice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonMorning.setOnClickListener { choose(StudyTime.Morning) }
        buttonAfternoon.setOnClickListener { choose(StudyTime.Afternoon) }
        buttonEvening.setOnClickListener { choose(StudyTime.Evening) }
    }

    // The choice goes to host before next(), so the following step already has it.
    private fun choose(studyTime: StudyTime) {
        AnalyticsTracker.trackStudyPreference(studyTime)
        host.onStudyTimeChosen(studyTime)
        host.next()
    }
}
