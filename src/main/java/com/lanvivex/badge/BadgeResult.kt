/*
 * Pairs the composed layer drawable with its badge for later updates.
 */
package com.lanvivex.badge

import android.graphics.drawable.LayerDrawable

class BadgeResult(val layerDrawable: LayerDrawable, val badgeDrawable: BadgeDrawable)
