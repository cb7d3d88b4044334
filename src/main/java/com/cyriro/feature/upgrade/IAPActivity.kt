/*
 * Runs one store transaction behind a loading dialog. It first gets a billing service for the
 * install source, then acts on the launch mode once the service reports it is ready: buy a SKU,
 * restore owned purchases, or grant the bridge SKU directly. Bought or restored purchases go
 * through handlePurchase, which logs analytics and updates the profile's premium state, and then
 * open the success screen. Dismissing the loading dialog finishes the activity, and finish itself
 * dismisses that dialog.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.BillingListener
import com.cyriro.billing.BillingService
import com.cyriro.billing.SkuCatalog
import com.cyriro.billing.Tier
import com.cyriro.ceh.R
import com.cyriro.core.clearTask
import com.cyriro.data.store.ServerTime
import com.cyriro.dialog.LoadingDialog
import com.cyriro.event.UpgradedEvent
import com.cyriro.ui.DialogFactory
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Date
import java.util.HashMap

class IAPActivity : BaseActivity() {

  companion object {
    val MODE_PURCHASE = 0
    val MODE_SUBSCRIPTION = 1
    val MODE_BRIDGE = 2

    /**
     * The sku check runs after mode and upgradeMode are stored, so purchase mode with a null sku
     * throws instead of returning an intent.
     */
    fun createIntent(context: Context, upgradeMode: UpgradeMode, mode: Int, sku: String? = null): Intent {
      val intent = Intent(context, IAPActivity::class.java)
      intent.putExtra("mode", mode)
      intent.putExtra("upgradeMode", upgradeMode)

      if (mode == MODE_PURCHASE && sku == null) {
        throw IllegalStateException("You must pass a sku")
      }

      intent.putExtra("sku", sku)

      return intent
    }
  }

  private var progressDialog: Dialog? = null
  private var billingClient: BillingService? = null

  /**
   * Each extra is read once, on first access, from the keys createIntent writes; a launch without
   * them fails on the !! or the cast.
   */
  private val mode: Int by lazy(LazyThreadSafetyMode.NONE) { intent.extras!!.get("mode") as Int }
  private val sku: String by lazy(LazyThreadSafetyMode.NONE) { intent.extras!!.get("sku") as String }
  private val upgradeMode: UpgradeMode by lazy(LazyThreadSafetyMode.NONE) {
    intent.extras!!.get("upgradeMode") as UpgradeMode
  }

  override fun createRootView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.activity_iap, viewGroup, false)

  override fun initView(view: View, savedInstanceState: Bundle?) {
    // With no service the activity finishes before any listener or dialog is set up.
    billingClient = SkuCatalog.billingService(this)
    if (billingClient == null) {
      Toast.makeText(this, "Unknown installation source", Toast.LENGTH_SHORT).show()
      finish()
      return
    }

    billingClient?.let {
      it.setListener(object : BillingListener {
        override fun onBillingReady() {
          Timber.d("onReady with mode $mode")
          // For example, mode 2 skips the store entirely and records the sku with the current
          // date.
          when (mode) {
            MODE_PURCHASE -> billingClient?.purchase(sku)
            MODE_SUBSCRIPTION -> billingClient?.restorePurchases()
            MODE_BRIDGE -> startPurchase(sku, Date())
          }
        }

        override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {}

        override fun onPurchaseSucceeded(sku: String, date: Date) {
          Timber.d("onPurchased")
          // Fulfillment is reported to the store before the profile is updated.
          billingClient?.notifyFulfillment(fulfilled = true)
          startPurchase(sku, date)
        }

        override fun onPurchaseFailed(t: Throwable?) = handleError(t)
        override fun onPurchaseUpdatesFailed(t: Throwable?) = handleError(t)
        override fun onProductDataFailed(t: Throwable?) {}

        override fun onPurchasesRestored(skus: List<String>) {
          Timber.d("onOwnedSkus")
          progressDialog?.dismiss()

          // The premium, premium offer and bridge SKUs all count as premium and are recorded as
          // the premium SKU at ULTIMATE tier, not as a new purchase.
          val isPremiumOwned = skus.contains(SkuCatalog.premiumSku(this@IAPActivity)) ||
                               skus.contains(SkuCatalog.premiumOfferSku(this@IAPActivity)) ||
                               skus.contains(SkuCatalog.bridgeSku(this@IAPActivity))
          val isClassicOwned = skus.contains(SkuCatalog.classicSku(this@IAPActivity))

          // Premium is checked first, so owning both classic and premium gives result 10; classic
          // alone gives 12 and neither gives 11.
          when {
            isPremiumOwned -> {
              handlePurchase(SkuCatalog.premiumSku(this@IAPActivity), Tier.ULTIMATE, false, Date())
              openSuccessScreen(false)

              this@IAPActivity.setResult(10)
              this@IAPActivity.finish()
            }
            isClassicOwned -> {
              this@IAPActivity.setResult(12)
              this@IAPActivity.finish()
            }
            else -> {
              this@IAPActivity.setResult(11)
              this@IAPActivity.finish()
            }
          }
        }

        // Passing null finishes the activity without the connection toast.
        override fun onBillingDisconnected() = handleError(null)
      })
    }

    progressDialog = DialogFactory.showLoading(this)
    // Closing the dialog, by any means, also ends the activity.
    progressDialog?.setOnDismissListener { finish() }
  }

  override fun finish() {
    // Dismissing here fires the listener set in initView, which calls finish again.
    progressDialog?.dismiss()
    super.finish()
    overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
  }

  /**
   * Resolves the tier from the sku and records the sku as a new purchase.
   */
  private fun startPurchase(sku: String, date: Date) {
    val tier = SkuCatalog.tierOf(this, sku)
    AnalyticsTracker.trackPurchase(tier)

    handlePurchase(sku, tier, true, date)
    openSuccessScreen(true)
  }


  /**
   * Tracks the upgrade in analytics and updates the profile's premium state.
   */
  private fun handlePurchase(sku: String, tier: Tier, newPurchase: Boolean, purchaseDate: Date) {
    // The bridge SKU logs a downgrade flow only when the profile's license expiry exists and is
    // already before server time.
    if (sku == SkuCatalog.bridgeSku(this)) {
      AnalyticsTracker.trackUpgradeBridge()

      val currentExpiry = profile.licenseExpirationDate
      if (currentExpiry != null && currentExpiry.before(ServerTime.getServerTime())) {
        AnalyticsTracker.trackDowngradeFlow()
      }
    } else {
      AnalyticsTracker.trackUpgradeStatus(upgradeMode, tier)
    }

    // The premium state is updated for every SKU, whichever analytics branch ran.
    PremiumManager.updatePremium(this, profile, sku, tier, newPurchase, purchaseDate)

    if (newPurchase) {
      AnalyticsTracker.trackPurchase(tier)
    }
  }

  private fun handleError(t: Throwable?) {
    Timber.e(t)
    // A null throwable, as from a disconnect, is only logged.
    if (t != null) {
      toast("Unable to connect to the store", duration = Toast.LENGTH_LONG)
    }

    finish()
  }

  private fun openSuccessScreen(newPurchase: Boolean) {
    // Subscribers get the upgrade event before the success screen starts.
    EventBus.getDefault().post(UpgradedEvent())
    val intent = UpgradeSuccessActivity.createIntent(this, newPurchase)
    intent.clearTask()
    startActivity(intent)
    finish()
  }
}
