package com.cyriro.feature.login

import android.view.View
import com.cyriro.account.UrlOpener

internal class TermsClickListener(
  private val urlOpener: UrlOpener
) : View.OnClickListener {
  /**
   * Opens the terms through UrlOpener when the attached view is clicked.
   */
  override fun onClick(v: View?) {
    urlOpener.openTerms()
  }
}
