/*
 * Base for onboarding steps that resolves the OnboardingHost when attached. A parent fragment
 * implementing it is preferred, then the fragment's context, and if neither implements it, an
 * exception is thrown. host is lateinit, so steps must only use it after onAttach.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import com.cyriro.base.BaseFragment

open class OnboardingStepFragment : BaseFragment() {

    lateinit var host: OnboardingHost

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Prefer a parent fragment as host, otherwise fall back to the fragment's context
        host = when {
            parentFragment != null && parentFragment is OnboardingHost -> parentFragment as OnboardingHost
            this.context is OnboardingHost -> this.context as OnboardingHost
            else -> throw IllegalStateException("${javaClass.simpleName} must be attached to a parent that implements the class passed in onAttach")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
