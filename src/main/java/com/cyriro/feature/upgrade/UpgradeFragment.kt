/*
 * Shows one upgrade path (Free, Classic or Ultimate) as a card. It fills the perk list and styles
 * the banner, medal, labels and buttons for that path, and when the user's current tier matches
 * the path it swaps the purchase controls for a continue button. Taps are passed to the
 * UpgradeHost found in onAttach. The fragment listens on the event bus from onViewCreated until
 * onDestroyView: PriceList events fill in the price, and QuestionCounts events refresh the
 * question total, which is first filled from the host's stats.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.commit451.adapterlayout.AdapterLinearLayout
import com.commit451.easel.tint
import com.cyriro.ceh.R
import com.cyriro.account.CardAdapter
import com.cyriro.account.EventBusHelper
import com.cyriro.account.SubscriptionManager
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseFragment
import com.cyriro.billing.SkuCatalog
import com.cyriro.billing.Tier
import com.cyriro.event.PriceList
import com.cyriro.event.QuestionCounts
import com.cyriro.model.PracticeStats
import org.greenrobot.eventbus.Subscribe
import java.text.DecimalFormat

class UpgradeFragment : BaseFragment() {

    companion object {

        /**
         * Path and mode are stored as Serializable values in the arguments bundle so they come
         * back when the fragment is recreated; the lazy properties below read them back using the
         * same keys.
         */
        fun newInstance(premiumPath: PremiumPath, mode: UpgradeMode): UpgradeFragment {
            val fragment = UpgradeFragment()
            fragment.arguments = Bundle().apply {
                putSerializable("path", premiumPath)
                putSerializable("upgradeMode", mode)
            }
            return fragment
        }
    }

    /**
     * Read once, on first access, without locking; it throws if the fragment was built without
     * these arguments, for example not through newInstance.
     */
    val premiumPath: PremiumPath by lazy(LazyThreadSafetyMode.NONE) { arguments!!["path"] as PremiumPath }
    val mode: UpgradeMode by lazy(LazyThreadSafetyMode.NONE) { arguments!!["upgradeMode"] as UpgradeMode }

    /**
     * Looked up again on every access, and throws when no view exists, so use it only between
     * onCreateView and onDestroyView.
     */
    val root: CardView
        get() = view!!.findViewById<CardView>(R.id.root)

    private lateinit var host: UpgradeHost

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A parent fragment acting as host takes precedence over the context
        val parent = if (parentFragment is UpgradeHost) parentFragment else getContext()
        // If neither the parent fragment nor the context implements UpgradeHost, attaching fails
        // at once instead of failing later on a click.
        if (parent !is UpgradeHost) {
            throw IllegalStateException(
                UpgradeFragment::class.java.simpleName +
                    " must be attached to a parent that implements the class passed in onAttach"
            )
        }
        // The smart cast lets the lateinit host be set here, before onViewCreated and the click
        // listeners use it.
        host = parent
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_premium_path, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root.scaleX = 0.9f
        root.scaleY = 0.9f
        // Raising maxCardElevation by the adapter's factor reserves shadow space for elevations up
        // to that multiple of the resting elevation.
        root.maxCardElevation = root.cardElevation * CardAdapter.MAX_ELEVATION_FACTOR

        val adapter = PerkAdapter(premiumPath, mode)
        adapter.addAll(*premiumPath.perks())
        (view.findViewById<AdapterLinearLayout>(R.id.list)).adapter = adapter

        view.findViewById<TextView>(R.id.textType).text = this@UpgradeFragment.premiumPath.name

        // The tier is compared by identity to decide whether this card shows the tier the user
        // already has.
        val tier = SubscriptionManager.PremiumManager.currentTier()
        // Any PremiumPath value other than these three makes view creation throw.
        when (premiumPath) {
            PremiumPath.Free -> {
                view.findViewById<TextView>(R.id.textLearnWith).setText("Study for")

                view.findViewById<TextView>(R.id.textAccess).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.rootPayment).visibility = View.GONE
                view.findViewById<Button>(R.id.buttonPurchase).visibility = View.GONE
                view.findViewById<TextView>(R.id.textType).setTextColor(ContextCompat.getColor(baseActivity, R.color.slate))
                view.findViewById<TextView>(R.id.textLearnWith).setTextColor(ContextCompat.getColor(baseActivity, R.color.slate))
                view.findViewById<ImageView>(R.id.imageMedal).setImageResource(R.drawable.medal)
                view.findViewById<View>(R.id.banner).setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.card_grey))

                // On Free the purchase and payment views are already hidden, so only the continue
                // button is shown, and it keeps its layout text.
                if (tier === Tier.FREE) {
                    view.findViewById<TextView>(R.id.buttonContinue).visibility = View.VISIBLE
                }
            }
            PremiumPath.Classic -> {
                view.findViewById<TextView>(R.id.textAccess).setText("2-Month Access Pass")
                view.findViewById<Button>(R.id.buttonPurchase).setText("Upgrade to Classic")
                view.findViewById<TextView>(R.id.textLearnWith).setText("Learn With")
                view.findViewById<Button>(R.id.buttonPurchase).tint(
                    ContextCompat.getColor(baseActivity, R.color.booger)
                )
                view.findViewById<ImageView>(R.id.imageMedal).setImageResource(R.drawable.medal_silver)
                view.findViewById<View>(R.id.banner).setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.booger))

                if (tier === Tier.CLASSIC) {
                    showContinueButton(premiumPath)
                }
            }
            PremiumPath.Ultimate -> {
                view.findViewById<TextView>(R.id.textAccess).setText("Unlimited Access")
                view.findViewById<Button>(R.id.buttonPurchase).setText("Upgrade to Ultimate")
                view.findViewById<TextView>(R.id.textLearnWith).setText("Pass With")
                view.findViewById<ImageView>(R.id.imageMedal).setImageResource(R.drawable.trophy)
                view.findViewById<View>(R.id.banner).setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.blue))
                view.findViewById<ImageView>(R.id.rootBestValue).visibility = View.VISIBLE

                if (tier === Tier.ULTIMATE) {
                    showContinueButton(premiumPath)
                }
            }
            else -> throw IllegalArgumentException("The app doesn't support the Subscription upgrade path.")
        }

        // Classic goes to onUpgradeClicked and Ultimate to onPurchaseClicked; on Free the button
        // is hidden and a tap does nothing.
        view.findViewById<Button>(R.id.buttonPurchase).setOnClickListener {
            when (premiumPath) {
                PremiumPath.Classic -> host.onUpgradeClicked()
                PremiumPath.Ultimate -> host.onPurchaseClicked()
                else -> {}
            }
        }

        view.findViewById<TextView>(R.id.buttonContinue).setOnClickListener {
            host.onContinueClicked()
            // Each continue tap is logged with the mode, whatever the path.
            AnalyticsTracker.trackContinueWithFree(mode)
        }

        root.setOnClickListener { host.onPremiumPathSelected(premiumPath) }

        // Registration comes after the host and views are ready, because the handlers write into
        // views through view!!. The matching unregister in onDestroyView stops events from
        // arriving after the view is gone.
        EventBusHelper.register(this@UpgradeFragment)

        // If the host already has stats they are shown now; otherwise the count waits for a
        // QuestionCounts event.
        host.getQuestionStats()?.let { showQuestionCounts(it) }
    }

    override fun onDestroyView() {
        EventBusHelper.unregister(this@UpgradeFragment)
        super.onDestroyView()
    }

    /**
     * Used for the paid tier the user already owns: the continue button names the path, and the
     * purchase and payment views are hidden.
     */
    private fun showContinueButton(path: PremiumPath) {
        view!!.findViewById<TextView>(R.id.buttonContinue).run {
            visibility = View.VISIBLE
            text = "Continue with ${path.name}"
        }
        view!!.findViewById<Button>(R.id.buttonPurchase).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.rootPayment).visibility = View.GONE
    }

    /**
     * Counts add up by tier. For example, with 100 free, 200 classic and 300 subscription
     * questions, Ultimate shows 600, Classic 300 and Free 100.
     */
    private fun showQuestionCounts(stats: PracticeStats) {
        when (premiumPath) {
            PremiumPath.Ultimate -> showQuestionCount(stats.subscriptionCount + stats.classicCount + stats.freeCount)
            PremiumPath.Classic -> showQuestionCount(stats.classicCount + stats.freeCount)
            PremiumPath.Free -> showQuestionCount(stats.freeCount)
            else -> {}
        }
    }

    private fun showQuestionCount(count: Int) {
        // The pattern groups thousands, so 12345 becomes "12,345", using the default locale's
        // separator.
        val format = DecimalFormat("#,###") // format the number
        view!!.findViewById<TextView>(R.id.textQuestions).text = format.format(count)
    }

    @Subscribe
    fun onEvent(event: PriceList) {
        when (premiumPath) {
            PremiumPath.Classic -> view!!.findViewById<TextView>(R.id.textPayment).text =
                event.prices[SkuCatalog.classicSku(baseActivity)]
            PremiumPath.Ultimate -> view!!.findViewById<TextView>(R.id.textPayment).text =
                event.prices[SkuCatalog.premiumSku(baseActivity)]
            else -> { }
        }
    }

    @Subscribe
    fun onEvent(event: QuestionCounts) {
        showQuestionCounts(event.questionCounts)
    }
}
