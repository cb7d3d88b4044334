// Stand-in for Commit451 Aloy (JitPack, not served here): a RecyclerView adapter over a list, built from create/bind lambdas.
package com.commit451.aloy

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class AloyAdapter<T, VH : RecyclerView.ViewHolder>(
    var creator: ((parent: ViewGroup, viewType: Int) -> VH)? = null,
    private val binder: (viewHolder: VH, position: Int, item: T) -> Unit
) : RecyclerView.Adapter<VH>() {
    private val list = mutableListOf<T>()
    val items: List<T> get() = list

    fun add(item: T) {
        list.add(item)
        notifyItemInserted(list.size - 1)
    }

    fun addAll(vararg items: T) {
        list.addAll(items)
        notifyItemRangeInserted(list.size - items.size, items.size)
    }

    fun remove(item: T) {
        val index = list.indexOf(item)
        if (index >= 0) {
            list.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        checkNotNull(creator) { "AloyAdapter has no creator" }(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) = binder(holder, position, list[position])
}
