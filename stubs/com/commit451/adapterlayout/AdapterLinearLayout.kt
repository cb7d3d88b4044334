// Stand-in for Commit451 AdapterLayout (JitPack, not served here): a LinearLayout with one child per item of a RecyclerView adapter.
package com.commit451.adapterlayout

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class AdapterLinearLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = bind()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = bind()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = bind()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = bind()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = bind()
    }

    var adapter: RecyclerView.Adapter<*>? = null
        set(value) {
            field?.unregisterAdapterDataObserver(observer)
            field = value
            value?.registerAdapterDataObserver(observer)
            bind()
        }

    @Suppress("UNCHECKED_CAST")
    private fun bind() {
        removeAllViews()
        val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return
        for (position in 0 until adapter.itemCount) {
            val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            addView(holder.itemView)
        }
    }
}

object AdapterLayout {
    fun getAdapterPosition(viewHolder: RecyclerView.ViewHolder): Int =
        (viewHolder.itemView.parent as ViewGroup).indexOfChild(viewHolder.itemView)
}
