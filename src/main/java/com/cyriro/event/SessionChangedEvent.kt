/*
 * Declares a marker class whose instances hold no state at all.
 */
package com.cyriro.event

class SessionChangedEvent
