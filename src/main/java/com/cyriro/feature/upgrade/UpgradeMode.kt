/*
 * Context passed to the upgrade card and reported in continue-tap analytics.
 */
package com.cyriro.feature.upgrade

enum class UpgradeMode {
    ONBOARDING,
    UPGRADE
}
