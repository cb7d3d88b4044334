/*
 * Declares a stateless class, distinguished from others only by type.
 */
package com.cyriro.event

class LoadedEvent
