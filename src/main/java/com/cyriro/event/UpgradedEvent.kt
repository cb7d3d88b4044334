/*
 * Declares an empty class; instances carry nothing beyond their type.
 */
package com.cyriro.event

class UpgradedEvent
