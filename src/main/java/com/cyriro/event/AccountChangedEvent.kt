/*
 * Declares a marker class with no fields; only its type distinguishes it.
 */
package com.cyriro.event

class AccountChangedEvent
