/*
 * Sets a view's visibility when run, holding the view weakly; if it was collected, nothing
 * happens.
 */
package f.visibility

import android.view.View
import java.lang.ref.WeakReference

internal class FadeOutRunnable(
    view: View,
    private val visibility: Int
) : Runnable {
    private val viewRef: WeakReference<View> = WeakReference(view)

    override fun run() {
        viewRef.get()?.let { it.visibility = visibility }
    }
}
