/*
 * Posts a new ProgressEvent through EventBusHelper on every click, whichever view was clicked.
 */
package com.cyriro.debug

import android.view.View
import com.cyriro.account.EventBusHelper
import com.cyriro.event.ProgressEvent

object ButtonClick: View.OnClickListener {
    override fun onClick(view: View?) {
        EventBusHelper.post(ProgressEvent())
    }
}
