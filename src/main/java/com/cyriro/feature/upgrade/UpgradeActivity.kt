/*
 * Shows the plans as cards in a ViewPager (Free, Classic and Ultimate), opening on Ultimate.
 * Question counts from QuestionCache and prices from the billing service reach the cards through
 * EventBusHelper posts. The counts are also kept for getQuestionStats, so cards created after the
 * post can read them. Purchase and upgrade open IAPActivity in purchase mode with the premium or
 * the classic SKU; the menu item opens it in subscription mode. Each page shown is recorded in
 * viewed and reported to analytics in onDestroy. Prices are requested only after the billing
 * listener reports that billing is ready.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.cyriro.account.CardAdapter
import com.cyriro.account.EventBusHelper
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.BillingService
import com.cyriro.billing.NoOpBillingListener
import com.cyriro.billing.SkuCatalog
import com.cyriro.ceh.R
import com.cyriro.core.clearTask
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.store.QuestionCache
import com.cyriro.event.PriceList
import com.cyriro.event.QuestionCounts
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.onboarding.PaymentPagerAdapter
import com.cyriro.model.PracticeStats
import kotlinx.android.synthetic.main.activity_upgrade.*
import timber.log.Timber
import java.util.HashMap

/** The plans side by side as cards: prices, question counts, purchase, upgrade or continue free. */
class UpgradeActivity : BaseActivity(), UpgradeHost {

    companion object {
        /**
         * This key is used both to write the mode in createIntent and to read it.
         */
        private const val EXTRA_MODE = "upgradeMode"

        fun createIntent(context: Context, mode: UpgradeMode): Intent =
            Intent(context, UpgradeActivity::class.java).putExtra(EXTRA_MODE, mode)
    }

    /**
     * The value is lazy because the intent isn't attached yet when field initializers run. NONE
     * means it is not locked, and the cast throws if the extra is missing.
     */
    private val mode by lazy(LazyThreadSafetyMode.NONE) { intent.getSerializableExtra(EXTRA_MODE) as UpgradeMode }
    /**
     * The order of this list is the order of the pages; the adapter maps each path to its index
     * and back.
     */
    private val paths = listOf(PremiumPath.Free, PremiumPath.Classic, PremiumPath.Ultimate)
    /**
     * A set, so paging back and forth records each plan only once.
     */
    private val viewed = mutableSetOf<PremiumPath>()
    private lateinit var adapter: PaymentPagerAdapter
    private var billingService: BillingService? = null
    /**
     * This stays null until QuestionCache emits, and getQuestionStats returns that null until
     * then.
     */
    private var questionCounts: PracticeStats? = null

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_upgrade, container, false)

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_close_slate_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.upgrade)
        toolbar.setOnMenuItemClickListener {
            startActivity(IAPActivity.createIntent(this, mode, IAPActivity.MODE_SUBSCRIPTION))
            true
        }

        adapter = PaymentPagerAdapter(this, supportFragmentManager, paths, mode)
        viewPager.adapter = adapter
        // The limit equals the number of pages, so all three stay created and getCardViewAt can
        // find both cards that a scroll moves.
        viewPager.offscreenPageLimit = paths.size
        viewPager.addOnPageChangeListener(CardTransformer(adapter))
        viewPager.currentItem = adapter.indexOfPath(PremiumPath.Ultimate)
        // The starting page is added directly, in case setting currentItem doesn't reach
        // onPageSelected. If it does, the set absorbs the duplicate.
        viewed.add(adapter.getPath(viewPager.currentItem))

        QuestionCache.questionStats
            .autoDisposeWithActivity(this)
            .subscribe({ stats ->
                questionCounts = stats
                // The counts are posted for the cards that already exist; later ones read
                // questionCounts.
                EventBusHelper.post(QuestionCounts(stats))
            }, { Timber.e(it) })

        billingService = SkuCatalog.billingService(this)
        billingService?.setListener(object : NoOpBillingListener() {
            override fun onBillingReady() {
                // Both SKUs are fetched in one request once billing is ready; the prices come back
                // through onPricesLoaded.
                billingService?.fetchProductData(listOf(SkuCatalog.classicSku(this@UpgradeActivity), SkuCatalog.premiumSku(this@UpgradeActivity)))
            }

            override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {
                // The whole price map is posted to the cards as one PriceList event.
                EventBusHelper.post(PriceList(skuPriceMap))
            }
        })
    }

    override fun getQuestionStats(): PracticeStats? = questionCounts

    override fun onPremiumPathSelected(premiumPath: PremiumPath) {
        // The scroll is animated; onPageSelected then records the plan as viewed.
        viewPager.setCurrentItem(adapter.indexOfPath(premiumPath), true)
    }

    override fun onPurchaseClicked() {
        // Purchase uses the premium SKU, while upgrade below uses the classic SKU.
        startActivity(IAPActivity.createIntent(this, mode, IAPActivity.MODE_PURCHASE, SkuCatalog.premiumSku(this)))
    }

    override fun onUpgradeClicked() {
        startActivity(IAPActivity.createIntent(this, mode, IAPActivity.MODE_PURCHASE, SkuCatalog.classicSku(this)))
    }

    override fun onContinueClicked() {
        // Continue goes through onBackPressed, so onboarding leads on to the dashboard.
        onBackPressed()
    }

    override fun onBackPressed() {
        if (mode == UpgradeMode.ONBOARDING) {
            // Onboarding cleared the task for this screen: carry on to the dashboard
            val intent = DashboardActivity.createIntent(this)
            intent.clearTask()
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // onDestroy can run before initView has assigned the adapter; in that case nothing is
        // tracked.
        if (::adapter.isInitialized) {
            AnalyticsTracker.trackUpgradeScreenSeen(PremiumPath.Free in viewed, PremiumPath.Classic in viewed, PremiumPath.Ultimate in viewed)
        }
        super.onDestroy()
    }

    /** Raises and enlarges the card in front as the pager scrolls. */
    private inner class CardTransformer(private val cards: CardAdapter) : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // For example, at offset 0 the current card has scale 1 and elevation
            // base×MAX_ELEVATION_FACTOR, and the next card has scale 0.9 and elevation base. At
            // offset 0.5, both have scale 0.95 and elevation
            // base+base×(MAX_ELEVATION_FACTOR−1)×0.5.
            val base = cards.getBaseElevation()
            cards.getCardViewAt(position)?.let {
                it.scaleX = 1f - 0.1f * positionOffset
                it.scaleY = it.scaleX
                it.cardElevation = base + base * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * (1 - positionOffset)
            }
            cards.getCardViewAt(position + 1)?.let {
                it.scaleX = 0.9f + 0.1f * positionOffset
                it.scaleY = it.scaleX
                it.cardElevation = base + base * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * positionOffset
            }
        }

        override fun onPageSelected(position: Int) {
            // A page reached by swiping or by onPremiumPathSelected is recorded here for the
            // onDestroy report.
            viewed.add(adapter.getPath(position))
        }
    }
}
