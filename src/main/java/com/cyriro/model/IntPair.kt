/*
 * Holder for two Int values that compares by reference, since it is not a data class.
 */
package com.cyriro.model

class IntPair(val first: Int, val second: Int)
