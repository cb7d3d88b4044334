package com.cyriro.core

import com.cyriro.account.MainThread
import org.greenrobot.eventbus.EventBus

/**
 * Posts the object to all registered handlers on the main thread.
 */
fun EventBus.postOnMainThread(event: Any) {
    MainThread.post { this.post(event) }
}

/**
 * Sticky events stay cached after posting, so subscribers registered later still receive the
 * latest one.
 */
fun EventBus.postStickyOnMainThread(event: Any) {
    MainThread.post { this.postSticky(event) }
}
