package com.cyriro.feature.upgrade

/** The plans a user can be on or move to. */
enum class PremiumPath { Free, Classic, Ultimate, Subscription }
