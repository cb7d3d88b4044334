/*
 * Holds the static header row of the tutor list. It has no bind step, so create only inflates the
 * header layout for the parent.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.ceh.R

class TutorHeaderHolder(v: View) : RecyclerView.ViewHolder(v) {
    companion object {
        fun create(parent: ViewGroup): TutorHeaderHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.header_wyzant_tutor, parent, false)
            return TutorHeaderHolder(v)
        }
    }
}
