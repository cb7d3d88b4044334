// Stand-in for SwipeStack (link.fls:swipestack, RecyclerView-adapter fork; not served here): a stack of item views, swiped off by calls.
package link.fls.swipestack

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class SwipeStack(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    private var listener: SwipeStackListener? = null
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = fill()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = fill()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = fill()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = fill()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = fill()
    }

    var currentPosition = 0
        private set

    @Suppress("UNCHECKED_CAST")
    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        this.adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        adapter.registerAdapterDataObserver(observer)
        fill()
    }

    fun setListener(listener: SwipeStackListener?) {
        this.listener = listener
    }

    fun resetStack() {
        currentPosition = 0
        fill()
    }

    /**
     * The stack moves to the next item at once, with no animation, and its views take no touch
     * drags, unlike the real SwipeStack, which animates the swipe and lets the user drag cards
     * off.
     */
    fun swipeTopViewToLeft() {
        if (childCount == 0) return
        val position = currentPosition
        listener?.onViewSwipedToLeft(position)
        currentPosition = position + 1
        fill()
        if (childCount == 0) listener?.onStackEmpty()
    }

    // The top item is the last child, in front; at most STACK_SIZE views are shown.
    private fun fill() {
        removeAllViews()
        val adapter = adapter ?: return
        for (position in minOf(currentPosition + STACK_SIZE, adapter.itemCount) - 1 downTo currentPosition) {
            val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            addView(holder.itemView)
        }
    }

    interface SwipeStackListener {
        fun onViewSwipedToLeft(position: Int)

        fun onViewSwipedToRight(position: Int)

        fun onStackEmpty()
    }

    private companion object {
        const val STACK_SIZE = 3
    }
}
