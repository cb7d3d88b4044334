/*
 * Three tiers declared FREE, CLASSIC, ULTIMATE; that order fixes their ordinals and comparisons.
 */
package com.cyriro.model

enum class Tier {
  FREE,
  CLASSIC,
  ULTIMATE
}
