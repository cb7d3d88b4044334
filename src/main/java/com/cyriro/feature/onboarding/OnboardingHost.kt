/*
 * Callbacks that onboarding step fragments use to report input and advance the flow.
 */
package com.cyriro.feature.onboarding

interface OnboardingHost {
    fun onStudyTimeChosen(studyTime: StudyTime)
    fun onNameEntered(name: String)
    fun onUpgradeRequested()
    fun next()
}
