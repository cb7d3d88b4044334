/*
 * Maps an ordered list of onboarding sections to pager pages and creates a new step fragment for
 * each requested position. The page count and order follow the list exactly, so callers can index
 * that same list to know which section is shown.
 */
package com.cyriro.feature.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class OnboardingPagerAdapter(
    fm: FragmentManager,
    private val sections: List<Section>
) : FragmentStatePagerAdapter(fm) {

    sealed class Section {
        object NameSection : Section()
        object PlanChoiceSection : Section()
        object CurrentPlanSection : Section()
    }

    override fun getCount() = sections.size

    /**
     * Builds a fresh fragment on each call; FragmentStatePagerAdapter decides when to call it.
     */
    override fun getItem(position: Int): Fragment {
        return when (sections[position]) {
            is Section.NameSection -> NameFragment.create()
            is Section.PlanChoiceSection -> PlanChoiceFragment.create()
            is Section.CurrentPlanSection -> CurrentPlanFragment.create()
        }
    }
}
