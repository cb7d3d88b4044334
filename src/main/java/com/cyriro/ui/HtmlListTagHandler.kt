package com.cyriro.ui

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/** Shows HTML lists, which Html.fromHtml leaves out: a bullet or a number before each item. */
class HtmlListTagHandler : Html.TagHandler {
    private val lists = ArrayDeque<Int>() // per open list: 0 for ul, else the next number

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when (tag.lowercase()) {
            "ul" -> if (opening) lists.addLast(0) else lists.removeLastOrNull()
            "ol" -> if (opening) lists.addLast(1) else lists.removeLastOrNull()
            "li" -> if (opening) {
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                val number = lists.lastOrNull() ?: 0
                output.append("  ".repeat((lists.size - 1).coerceAtLeast(0)))
                if (number == 0) output.append("• ") else {
                    output.append("$number. ")
                    lists[lists.size - 1] = number + 1
                }
            } else if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
        }
    }
}
