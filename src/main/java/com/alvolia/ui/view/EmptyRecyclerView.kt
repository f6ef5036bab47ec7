/*
 * A RecyclerView that shows a separate empty view while its adapter has no items and hides it
 * otherwise. It rechecks when the adapter or the empty view is set, and when the adapter reports a
 * full change, an insertion or a removal.
 */
package com.alvolia.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.alvolia.core.extensions.setVisible

import timber.log.Timber

class EmptyRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var emptyView: View? = null

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() {
            this@EmptyRecyclerView.setVisibility()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            this@EmptyRecyclerView.setVisibility()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            this@EmptyRecyclerView.setVisibility()
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // Unregisters from the old adapter before the swap, so that adapter no longer drives this
        // view's empty state.
        this.adapter?.unregisterAdapterDataObserver(this.observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(this.observer)
        this.setVisibility()
    }

    private fun setVisibility() {
        Timber.d("Item count is: %s", this.adapter?.itemCount ?: 0)
        // Having no adapter counts as zero items, so the empty view shows.
        this.emptyView?.setVisible(show = (this.adapter?.itemCount ?: 0) <= 0)
    }

    fun setEmptyView(view: View) {
        this.emptyView = view
        this.setVisibility()
    }
}
