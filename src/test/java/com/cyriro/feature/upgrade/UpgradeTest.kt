/*
 * Tests the plan cards and the purchase and restore flows against stub billing, for Google Play's
 * BillingClient and Amazon's PurchasingService. Both stubs keep a static testPurchases list that
 * counts as owned, and @After clears both lists so purchases don't carry into the next test. Cards
 * are found as the UpgradeFragment with a given premiumPath. Purchase and restore run IAPActivity
 * until it finishes; the test then checks whether it started a next screen and what tier
 * SubscriptionManager reports.
 */
package com.cyriro.feature.upgrade

import android.view.View
import android.widget.TextView
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.Receipt
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cyriro.account.SubscriptionManager
import com.cyriro.billing.SkuCatalog
import com.cyriro.billing.Tier
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.QuestionCache
import com.cyriro.feature.dashboard.UnlockMoreActivity
import com.cyriro.feature.settings.launch
import com.cyriro.feature.settings.startedFrom
import com.cyriro.feature.settings.waitFor
import com.cyriro.io
import com.cyriro.signInWithBank
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.Date

/** The plans, a purchase through the billing stand-ins, and restoring one. */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    @Before
    fun signIn() {
        signInWithBank()
    }

    @After
    fun noPurchases() {
        BillingClient.testPurchases.clear()
        PurchasingService.testPurchases.clear()
    }

    /** A Play purchase of [sku] whose signature can't be verified: no key for the store's signature is here. */
    private fun buy(sku: String) {
        // The "signature" is only the JSON text in Base64, so it carries the sku and time but
        // nothing a store key could verify.
        val json = JSONObject().put("productId", sku).put("purchaseTime", System.currentTimeMillis()).toString()
        BillingClient.testPurchases.add(Purchase(json, Base64.getEncoder().encodeToString(json.toByteArray())))
    }

    private fun upgradeScreen() = launch(UpgradeActivity::class.java, UpgradeActivity.createIntent(
        com.cyriro.App.instance, UpgradeMode.UPGRADE))

    /** The purchase screen for [sku], once it has finished. */
    private fun purchase(sku: String) = launch(IAPActivity::class.java, IAPActivity.createIntent(
        com.cyriro.App.instance, UpgradeMode.UPGRADE, IAPActivity.MODE_PURCHASE, sku)).also { iap -> waitFor { iap.isFinishing } }

    /**
     * first() throws until a fragment for that path exists and view!! throws before its view is
     * created, so callers wait for prices or fragments first.
     */
    private fun UpgradeActivity.card(path: PremiumPath) =
        supportFragmentManager.fragments.filterIsInstance<UpgradeFragment>().first { it.premiumPath == path }.view!!

    private fun text(card: View, id: Int) = card.findViewById<TextView>(id).text.toString()

    @Test
    fun thePlansShowTheirPricesAndQuestionCounts() {
        val activity = upgradeScreen()
        val stats = io { QuestionCache.questionStats.blockingGet() }
        // Prices arrive asynchronously, so the test waits on Ultimate and then reads Classic
        // directly; question counts accumulate per tier, with Ultimate fixed at 23 by the test
        // data.
        waitFor { text(activity.card(PremiumPath.Ultimate), R.id.textPayment) == "$49.99" }
        assertEquals("$29.99", text(activity.card(PremiumPath.Classic), R.id.textPayment))
        assertEquals("${stats.freeCount}", text(activity.card(PremiumPath.Free), R.id.textQuestions))
        assertEquals("${stats.freeCount + stats.classicCount}", text(activity.card(PremiumPath.Classic), R.id.textQuestions))
        assertEquals("23", text(activity.card(PremiumPath.Ultimate), R.id.textQuestions))
    }

    @Test
    fun unlockMoreOpensTheUpgrade() {
        val unlock = launch(UnlockMoreActivity::class.java)
        unlock.findViewById<View>(R.id.buttonUpgrade).performClick()
        assertEquals(UpgradeActivity::class.java.name, startedFrom(unlock).component!!.className)
    }

    @Test
    fun aClassicUserContinuesWithClassicAndCanStillBuyUltimate() {
        // Set on the metadata before the screen opens, so the cards are built for a Classic owner.
        AccountManager.appMetadata!!.isDidPurchaseClassic = true
        val activity = upgradeScreen()
        // Waits for all three plan cards before reading them.
        waitFor { activity.supportFragmentManager.fragments.size == 3 }
        assertEquals("Continue with Classic", text(activity.card(PremiumPath.Classic), R.id.buttonContinue))
        val ultimate = activity.card(PremiumPath.Ultimate)
        assertEquals(View.VISIBLE, ultimate.findViewById<View>(R.id.buttonPurchase).visibility)
        assertEquals(View.GONE, ultimate.findViewById<View>(R.id.buttonContinue).visibility)
    }

    @Test
    fun unpaidOrUnverifiedPurchaseAndRestoreLeaveTheTierFree() {
        val upgrade = upgradeScreen()
        // Classic is now held but with an unverifiable signature, so neither premium (not held)
        // nor classic may lead to a next screen.
        buy("classic")
        for (sku in listOf("premium", "classic")) {
            assertNull(shadowOf(purchase(sku)).nextStartedActivity)
        }
        buy("premium")
        // Restore also runs through IAPActivity, started from the toolbar action; with only
        // unverifiable purchases it finishes without starting anything and the tier stays FREE.
        upgrade.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_restore, 0)
        val restore = launch(IAPActivity::class.java, startedFrom(upgrade))
        waitFor { restore.isFinishing }
        assertNull(shadowOf(restore).nextStartedActivity)
        assertEquals(Tier.FREE, SubscriptionManager.currentTier())
    }

    @Test
    fun anAmazonInstallShowsPricesAndBuysOnlyWhatTheAccountHolds() {
        val app = com.cyriro.App.instance
        // Reporting the Amazon Appstore as installer makes the app use PurchasingService, whose
        // stub prices any sku containing "classic" at $29.99 and the rest at $49.99.
        app.packageManager.setInstallerPackageName(app.packageName, "com.amazon.venezia")
        val upgrade = upgradeScreen()
        waitFor { text(upgrade.card(PremiumPath.Ultimate), R.id.textPayment) == "$49.99" }
        assertEquals("$29.99", text(upgrade.card(PremiumPath.Classic), R.id.textPayment))
        val premium = SkuCatalog.premiumSku(app)
        // With no receipt the stub answers FAILED, so nothing opens and the tier stays FREE.
        assertNull(shadowOf(purchase(premium)).nextStartedActivity)
        assertEquals(Tier.FREE, SubscriptionManager.currentTier())
        // Once the account holds a receipt for the premium sku, the same purchase succeeds, opens
        // the success screen and raises the tier to ULTIMATE.
        PurchasingService.testPurchases.add(Receipt("receipt-1", premium, Date()))
        assertEquals(UpgradeSuccessActivity::class.java.name, shadowOf(purchase(premium)).nextStartedActivity.component!!.className)
        assertEquals(Tier.ULTIMATE, SubscriptionManager.currentTier())
    }
}
