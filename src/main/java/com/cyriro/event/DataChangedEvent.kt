/*
 * Declares a field-less class whose type alone carries its meaning.
 */
package com.cyriro.event

class DataChangedEvent
