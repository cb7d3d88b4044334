/*
 * Names the four plans and gives each the perks its card lists; fromTier maps a billing Tier to
 * the plan of the same name.
 */
package com.cyriro.feature.upgrade

import com.cyriro.billing.Tier

/** The plans a user can be on or move to. */
enum class PremiumPath {
    Free, Classic, Ultimate, Subscription;

    /** What the plan gives, for its card. */
    fun perks(): Array<Perk> = when (this) {
        Free -> arrayOf(
            Perk("Free practice questions"),
            Perk("Question of the day"),
            Perk("Exam history and readiness")
        )
        // Classic lists content updates as not included, so the card can show what it lacks.
        Classic -> arrayOf(
            Perk("Classic question bank"),
            Perk("Practice and custom exams"),
            Perk("Exam history and readiness"),
            Perk("Latest content updates", included = false)
        )
        // Ultimate and Subscription share one perk list.
        Ultimate, Subscription -> arrayOf(
            Perk("Every question in the bank"),
            Perk("Practice and custom exams"),
            Perk("Latest content updates"),
            Perk("Pass guarantee", "Pass guarantee", "Pass your exam or get your money back")
        )
    }

    companion object {
        /**
         * No else branch: only these four Tier values map to a plan.
         */
        fun fromTier(tier: Tier): PremiumPath = when (tier) {
            Tier.FREE -> Free
            Tier.CLASSIC -> Classic
            Tier.ULTIMATE -> Ultimate
            Tier.SUBSCRIPTION -> Subscription
        }
    }
}
