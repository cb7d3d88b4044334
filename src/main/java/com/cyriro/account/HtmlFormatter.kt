/*
 * Converts HTML strings to styled text through a shared list tag handler, wraps HTML in a styled
 * document with a given text colour, and detects tables.
 */
package com.cyriro.account

import android.text.Html
import android.text.Spanned
import com.cyriro.ui.HtmlListTagHandler

object HtmlFormatter {

    /**
     * Created on first use and then reused for every conversion.
     */
    private val htmlListTagHandler: HtmlListTagHandler by lazy { HtmlListTagHandler() }

    @Suppress("DEPRECATION")
    fun toSpanned(html: String): Spanned {
        return Html.fromHtml(html, null, htmlListTagHandler)
    }

    fun wrapWithTextColor(html: String, textColor: String): String {
        return "<html><head><style type=\"text/css\">" +
                "body{" +
                "color: $textColor; " +
                "font-size: small;" +
                "}" +
                "table{" +
                "color: $textColor; " +
                "font-size: small;" +
                "}" +
                "</style></head><body>$html</body></html>"
    }

    /**
     * A plain case-sensitive substring check, so any text containing "<table" matches.
     */
    fun containsTable(html: String): Boolean {
        return html.contains("<table")
    }
}
