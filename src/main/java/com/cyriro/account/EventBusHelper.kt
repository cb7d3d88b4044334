/*
 * Wraps the default EventBus so callers post, register and unregister through one place.
 */
package com.cyriro.account

import org.greenrobot.eventbus.EventBus

object EventBusHelper {
    fun post(event: Any) = EventBus.getDefault().post(event)

    /**
     * EventBus throws when a subscriber registers twice, so the check makes repeated calls
     * harmless.
     */
    fun register(subscriber: Any) {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber)
    }

    fun unregister(subscriber: Any) = EventBus.getDefault().unregister(subscriber)
}
