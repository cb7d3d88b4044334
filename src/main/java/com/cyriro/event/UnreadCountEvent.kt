/*
 * Holds a single Int count; no range check is applied.
 */
package com.cyriro.event

class UnreadCountEvent(val count: Int)
