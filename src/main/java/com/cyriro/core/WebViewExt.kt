package com.cyriro.core

import android.webkit.WebView

/**
 * Loads the page located at [assets/path].
 */
fun WebView.loadAsset(path: String) {
    // path is relative to the assets directory, e.g. "help/index.html".
    loadUrl("file:///android_asset/${path}")
}
