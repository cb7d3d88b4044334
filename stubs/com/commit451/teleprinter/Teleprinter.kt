// Stand-in for Commit451 Teleprinter (JitPack, not served here): keyboard helper for an activity.
package com.commit451.teleprinter

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

class Teleprinter(private val activity: Activity) {
    fun hideKeyboard(): Boolean {
        val view = activity.currentFocus ?: return false
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
