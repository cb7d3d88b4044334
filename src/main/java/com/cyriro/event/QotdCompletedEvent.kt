/*
 * Carries no data; subscribers react to its type alone.
 */
package com.cyriro.event

class QotdCompletedEvent
