package com.cyriro.ui

import com.getkeepsafe.taptargetview.TapTargetView

/** Dismisses a hint wherever it is tapped. */
class TapTargetListener : TapTargetView.Listener() {
    override fun onOuterCircleClick(view: TapTargetView) {
        view.dismiss(false)
    }
}
