package com.cyriro.billing

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cyriro.App
import com.cyriro.account.SubscriptionManager
import com.cyriro.data.store.Receipt2
import com.cyriro.feature.upgrade.IAPActivity
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.feature.upgrade.UpgradeSuccessActivity
import com.cyriro.io
import com.cyriro.signInWithBank
import com.parse.ParseQuery
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/** Buying on Google Play (the Billing stand-in): the purchase is verified, recorded on the backend and raises the tier. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun noPurchases() = BillingClient.testPurchases.clear()

    private fun purchase(sku: String): Purchase {
        val json = JSONObject().put("productId", sku).put("purchaseTime", System.currentTimeMillis()).toString()
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(javaClass.getResource("/billing_test_key.txt")!!.readText().trim())))
        return Purchase(json, Base64.getEncoder().encodeToString(Signature.getInstance("SHA1withRSA").run { initSign(key); update(json.toByteArray()); sign() }))
    }

    /** Opens the store's purchase of [sku]; the started screen, if any. */
    private fun buy(sku: String): String? {
        val intent = IAPActivity.createIntent(app, UpgradeMode.UPGRADE, IAPActivity.MODE_PURCHASE, sku)
        val activity = Robolectric.buildActivity(IAPActivity::class.java, intent).setup().get()
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun aSignedPurchaseIsRecordedAndRaisesTheTier() {
        val user = signInWithBank()
        BillingClient.testPurchases += purchase(SkuCatalog.classicSku(app))
        assertEquals(UpgradeSuccessActivity::class.java.name, buy(SkuCatalog.classicSku(app)))
        assertEquals(Tier.CLASSIC, SubscriptionManager.currentTier())

        BillingClient.testPurchases += purchase(SkuCatalog.premiumSku(app))
        buy(SkuCatalog.premiumSku(app))
        assertEquals(Tier.ULTIMATE, SubscriptionManager.currentTier())

        var receipts = listOf<Receipt2>()
        repeat(50) { if (receipts.size < 2) { Thread.sleep(200); receipts = io { ParseQuery.getQuery(Receipt2::class.java).whereEqualTo("user", user).find() } } }
        assertEquals(setOf("classic" to "CLASSIC", "premium" to "ULTIMATE"), receipts.map { it.sku to it.tier }.toSet())
    }

    @Test
    fun withoutAPurchaseOrWithAForgedOneTheTierStaysFree() {
        signInWithBank()
        assertNull(buy(SkuCatalog.premiumSku(app)))
        val genuine = purchase(SkuCatalog.premiumSku(app))
        BillingClient.testPurchases += Purchase(genuine.originalJson.replace("}", ",\"orderId\":\"free\"}"), genuine.signature)
        assertNull(buy(SkuCatalog.premiumSku(app)))
        assertEquals(Tier.FREE, SubscriptionManager.currentTier())
    }
}
