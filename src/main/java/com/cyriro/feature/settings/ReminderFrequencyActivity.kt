/*
 * Lists one row per entry of the reminder_frequencies array and marks the row matching the
 * frequency passed in. Tapping a row returns its index as the result and closes the screen;
 * leaving by back sets no result, so the caller gets RESULT_CANCELED. The index is the frequency
 * value itself, so rows and values stay aligned only while the array order matches it.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.viewholder.ReminderFrequencyViewHolder
import kotlinx.android.synthetic.main.activity_reminder_frequency.*

/** Picks how often the study reminder comes; returns it in extra "reminder_frequency". */
class ReminderFrequencyActivity : BaseActivity() {

    companion object {
        /**
         * One key carries the current value in and the chosen value out.
         */
        private const val EXTRA_FREQUENCY = "reminder_frequency"

        fun newIntent(context: Context, current: Int): Intent =
            Intent(context, ReminderFrequencyActivity::class.java).putExtra(EXTRA_FREQUENCY, current)
    }

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_reminder_frequency, container, false)

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.study_reminder_frequency)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // 0 when the caller passed nothing.
        val current = intent.getIntExtra(EXTRA_FREQUENCY, 0)
        // The row count comes from the same array the labels use, so each position is a frequency
        // value.
        val count = resources.getStringArray(R.array.reminder_frequencies).size
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = object : RecyclerView.Adapter<ReminderFrequencyViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderFrequencyViewHolder {
                val holder = ReminderFrequencyViewHolder.create(parent)
                // The position is read at click time, so the chosen value matches the row tapped.
                holder.itemView.setOnClickListener { choose(holder.adapterPosition) }
                return holder
            }

            // Only the row equal to the incoming value is marked as selected.
            override fun onBindViewHolder(holder: ReminderFrequencyViewHolder, position: Int) =
                holder.bind(position, position == current)

            override fun getItemCount() = count
        }
    }

    private fun choose(frequency: Int) {
        // For example tapping the second row returns 1 under "reminder_frequency".
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_FREQUENCY, frequency))
        finish()
    }
}
