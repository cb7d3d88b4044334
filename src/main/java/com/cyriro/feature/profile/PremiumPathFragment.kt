/*
 * Shows a bottom sheet describing one premium tier, styled for that tier, with the number of
 * questions it unlocks. The tier and mode come from the fragment arguments written by newInstance
 * and are read lazily on first use in onViewCreated. onViewCreated fills the perk list, sets the
 * banner, medal, texts and buttons for the tier, wires both buttons to leave the sheet, and then
 * starts observeQuestionCount. That subscription keeps the question count current while the
 * fragment is alive.
 */
package com.cyriro.feature.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.account.UrlOpener
import com.cyriro.base.BaseBottomSheet
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithFragment
import com.cyriro.feature.upgrade.PerkAdapter
import com.cyriro.feature.upgrade.PremiumPath
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.data.store.QuestionCache
import kotlinx.android.synthetic.main.bottom_sheet_dialog_fragment_premium_path.*
import java.text.DecimalFormat
import timber.log.Timber

class PremiumPathFragment : BaseBottomSheet() {
  /**
   * There is no locking and the value is read on first access. This throws if the fragment was
   * built without newInstance, because arguments is then null or the cast fails.
   */
  private val premiumPath by lazy(LazyThreadSafetyMode.NONE) { arguments!!.get(pathKey) as PremiumPath }
  private val mode by lazy(LazyThreadSafetyMode.NONE) { arguments!!.get(modeKey) as UpgradeMode }

  override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.bottom_sheet_dialog_fragment_premium_path, parent, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val adapter = PerkAdapter(premiumPath, mode)
    adapter.addAll(*premiumPath.perks())
    list.adapter = adapter

    textType.text = premiumPath.name

    // Each tier sets visibility on its own subset of views. Any view a branch does not touch keeps
    // its layout default; for example, textUpsell is only made visible for Classic.
    when (premiumPath) {
      PremiumPath.Free -> {
        textAccess.visibility = View.GONE
        textType.setTextColor(ContextCompat.getColor(requireContext(), R.color.slate))
        imageMedal.setImageResource(R.drawable.medal)
        banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_grey))
        buttonPurchase.text = "Explore Premium Plans"
        buttonManageSubscription.visibility = View.GONE
      }
      PremiumPath.Classic -> {
        textAccess.text = "2-Month Access Pass"
        imageMedal.setImageResource(R.drawable.medal_silver)
        banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.booger))

        textUpsell.visibility = View.VISIBLE
        val upsell = buildSpannedString {
          append("Unlock ")
          bold { append("unlimited access ") }
          append("and\neven more ")
          bold { append("questions") }
        }
        textUpsell.text = upsell

        buttonPurchase.text = "Discover Ultimate"
        buttonManageSubscription.visibility = View.GONE
      }
      PremiumPath.Subscription -> {
        textAccess.text = "Unlimited Access"
        imageMedal.setImageResource(R.drawable.trophy)
        banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.blue))

        buttonPurchase.visibility = View.GONE
        buttonManageSubscription.visibility = View.VISIBLE
      }
      PremiumPath.Ultimate -> {
        textAccess.text = "Unlimited Access"
        imageMedal.setImageResource(R.drawable.trophy)
        banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.blue))

        buttonPurchase.visibility = View.GONE
        buttonManageSubscription.visibility = View.GONE
      }
    }

    buttonPurchase.setOnClickListener {
      // Builds the purchase intent from the host activity's profile, starts it, then closes the
      // sheet.
      val intent = PremiumManager.createPurchaseIntent(requireContext(), baseActivity.profile)
      startActivity(intent)
      dismiss()
    }
    buttonManageSubscription.setOnClickListener {
      // Opens the store's subscription settings from the button's context and then dismisses the
      // sheet.
      UrlOpener(it.context)
        .openSubscriptionSettings()
      dismiss()
    }

    observeQuestionCount()
  }

  private fun observeQuestionCount() {
    // The counts are cumulative, so each tier includes the questions of the tiers below it. With
    // free 100, classic 200 and subscription 300, Subscription and Ultimate show 600, Classic 300
    // and Free 100. The subscription is disposed along with the fragment. Errors are only logged,
    // so textQuestions keeps its previous text.
    QuestionCache.questionStats
      .autoDisposeWithFragment(this)
      .subscribe({ stats ->
        when (premiumPath) {
          PremiumPath.Subscription, PremiumPath.Ultimate -> setQuestionCount(
            stats.subscriptionCount + stats.classicCount + stats.freeCount,
          )

          PremiumPath.Classic -> setQuestionCount(stats.classicCount + stats.freeCount)
          PremiumPath.Free -> setQuestionCount(stats.freeCount)
        }
      }, { throwable -> Timber.e(throwable) })
  }

  private fun setQuestionCount(count: Int) {
    // Uses a grouped pattern with the default locale's separator; for example, 12345 becomes
    // "12,345".
    val formatter = DecimalFormat("#,###")
    textQuestions.text = formatter.format(count)
  }

  companion object {
    private const val pathKey = "path"
    private const val modeKey = "mode"

    /**
     * The keys written here must match the ones the lazy properties read. Both values go in as
     * Serializable, which is why the reads cast them back.
     */
    fun newInstance(premiumPath: PremiumPath, mode: UpgradeMode): PremiumPathFragment {
      val fragPremiumPath = PremiumPathFragment()
      val bundle = Bundle()
      bundle.putSerializable(pathKey, premiumPath)
      bundle.putSerializable(modeKey, mode)
      fragPremiumPath.arguments = bundle
      return fragPremiumPath
    }
  }
}
