/*
 * Collects the user's first name as an onboarding step. Both the keyboard's editor action and the
 * continue button go through submitName. It tracks the event, passes the field's text to the host
 * and then calls next, so the host has the name before the pager moves.
 */
package com.cyriro.feature.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.ceh.R
import kotlinx.android.synthetic.main.fragment_onboarding_name.*

class NameFragment : OnboardingStepFragment() {

    companion object {

        fun create(): NameFragment {
            val fragment = NameFragment()

            val bundle = Bundle()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_name, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any editor action submits the name
        textFirstName.editText?.setOnEditorActionListener { _, _, _ ->
            submitName()
            // Returning true consumes the action, so the keyboard's default handling for it does
            // not also run.
            true
        }

        buttonContinue.setOnClickListener {
            submitName()
        }
    }

    private fun submitName() {
        AnalyticsTracker.trackFirstNameEntered()
        // The !! assumes the input layout holds an edit text. An empty field still submits, as an
        // empty string.
        host.onNameEntered(textFirstName.editText!!.text.toString())
        host.next()
    }
}
