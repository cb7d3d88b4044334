/*
 * Shows one selectable answer choice as a radio button beside its text. create inflates the row,
 * and bindAnswer sets the check state and the text together.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.commit451.untriggered.UntriggeredRadioButton
import com.cyriro.account.HtmlFormatter
import com.cyriro.ceh.R

class ChoiceAnswerViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    companion object {
        fun create(parent: ViewGroup): ChoiceAnswerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_answer, parent, false)
            return ChoiceAnswerViewHolder(view)
        }
    }

    val textView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textView) }
    val radioButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<UntriggeredRadioButton>(R.id.radioButton) }

    fun bindAnswer(answer: String, isChecked: Boolean) {
        // Sets the checked state without triggering the change listener
        radioButton.setCheckedUntriggered(isChecked)

        // The HTML answer is reduced to plain text, which drops its markup, and leading and
        // trailing whitespace and control characters are trimmed.
        textView.text = HtmlFormatter.toSpanned(answer).toString().trim { it <= ' ' }
    }
}
