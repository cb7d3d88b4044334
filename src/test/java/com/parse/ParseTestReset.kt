package com.parse

/** Test helper: Robolectric keeps Parse's static state from test to test; this clears it. */
object ParseTestReset {
    fun reset() {
        // Does nothing if Parse was never initialized.
        if (Parse.isInitialized()) Parse.destroy()
    }
}
