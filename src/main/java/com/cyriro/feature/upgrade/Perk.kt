/*
 * Data for one perk row: text, optional disclaimer and url, and an inclusion flag.
 */
package com.cyriro.feature.upgrade

class Perk(
    val message: String,
    val disclaimer: String? = null,
    val url: String? = null,
    val included: Boolean = true
)
