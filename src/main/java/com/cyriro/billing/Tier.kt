/*
 * Purchase levels a product can grant; SkuCatalog.tierOf only ever returns CLASSIC or ULTIMATE.
 */
package com.cyriro.billing

enum class Tier {
    FREE, CLASSIC, ULTIMATE, SUBSCRIPTION
}
