/*
 * Parses a link and picks one Listener call for it: links outside the app's scheme are passed on
 * whole to openLink, and links in it are chosen by their host. The handler keeps no state, so each
 * handle call routes exactly one link.
 */
package com.cyriro.deeplink

import android.net.Uri

/**
 * Routes a deep link of the app's own scheme (cehprep://<screen>[/flagged]) to the [Listener]'s screen;
 * any other link goes to [Listener.openLink].
 */
class DeepLinkHandler(private val listener: Listener) {

    interface Listener {
        fun openPractice()
        fun openPracticeFlagged()
        fun openProfile()
        fun openExamHistory()
        fun openLoadExam()
        fun openExamReadiness()
        fun openSettings()
        fun openQotdHistory()
        fun openWyzant()
        fun openHelp()
        fun openUpgrade()
        fun openDashboard()
        fun openLink(link: String)
        fun openSignUp()
        fun openLogin()
    }

    fun handle(link: String) {
        val uri = Uri.parse(link)
        if (uri.scheme != SCHEME) {
            listener.openLink(link)
            return
        }
        when (uri.host) {
            "practice" -> if (uri.lastPathSegment == "flagged") listener.openPracticeFlagged() else listener.openPractice()
            "profile" -> listener.openProfile()
            "exam-history" -> listener.openExamHistory()
            "exam" -> listener.openLoadExam()
            "exam-readiness" -> listener.openExamReadiness()
            "settings" -> listener.openSettings()
            "qotd" -> listener.openQotdHistory()
            "tutors" -> listener.openWyzant()
            "help" -> listener.openHelp()
            "upgrade" -> listener.openUpgrade()
            "signup" -> listener.openSignUp()
            "login" -> listener.openLogin()
            else -> listener.openDashboard()
        }
    }

    companion object {
        const val SCHEME = "cehprep"
    }
}
