// Stand-in for Google Analytics v4 (play-services-analytics-impl, not served here): trackers keep the hits they are sent.
package com.google.android.gms.analytics

import android.content.Context
import org.xmlpull.v1.XmlPullParser

class GoogleAnalytics private constructor(private val context: Context) {
    // Test-only: the trackers made, so a test can read their hits.
    val trackers = mutableListOf<Tracker>()

    fun newTracker(configResId: Int): Tracker {
        val tracker = Tracker()
        val xml = context.resources.getXml(configResId)
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.getAttributeValue(null, "name") == "ga_trackingId") {
                tracker.set("&tid", xml.nextText().trim())
            }
        }
        trackers += tracker
        return tracker
    }

    companion object {
        private var instance: GoogleAnalytics? = null

        fun getInstance(context: Context): GoogleAnalytics {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: GoogleAnalytics(app).also { instance = it }
        }
    }
}

class Tracker internal constructor() {
    private val params = HashMap<String, String>()
    val hits = mutableListOf<Map<String, String>>()

    fun set(key: String, value: String) {
        params[key] = value
    }

    fun enableAdvertisingIdCollection(enabled: Boolean) = set("&ate", if (enabled) "1" else "0")

    /**
     * Hits are only added to this list, merged over the params set so far, with the send's own
     * values winning on a shared key; the real Tracker dispatches them to Google Analytics.
     */
    fun send(params: Map<String, String>) {
        hits += this.params + params
    }
}

class HitBuilders {
    class EventBuilder {
        private val params = hashMapOf("&t" to "event")

        fun setCategory(category: String) = apply { params["&ec"] = category }

        fun setAction(action: String) = apply { params["&ea"] = action }

        fun setLabel(label: String) = apply { params["&el"] = label }

        fun setCustomDimension(index: Int, dimension: String) = apply { params["&cd$index"] = dimension }

        fun build(): Map<String, String> = HashMap(params)
    }
}
