package com.cyriro.data.store

import java.util.Date

/** A time-limited access to the premium content: when it ends and whether it renews. */
class Subscription(val expiresAt: Date?, val willAutoRenew: Boolean)
