/*
 * Wraps a read-only map of string keys to string prices.
 */
package com.cyriro.event

class PriceList(val prices: Map<String, String>)
