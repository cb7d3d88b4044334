/*
 * Declares a class carrying no purchase data, only its type.
 */
package com.cyriro.event

class PurchaseEvent
