/*
 * Declares an empty class with no constructor arguments or properties.
 */
package com.cyriro.event

class ProUpgradeEvent
