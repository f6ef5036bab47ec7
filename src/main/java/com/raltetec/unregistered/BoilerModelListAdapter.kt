/*
 * Shows boiler models in a RecyclerView and reports which one the user taps. setData and clear
 * replace the whole list and redraw every row. onBindViewHolder hands each row's model to its
 * holder, which keeps it so a tap passes that model to the constructor's listener.
 */
package com.raltetec.unregistered

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.raltetec.R
import com.raltetec.models.json.BoilerModel
import com.raltetec.views.BoilerModelItemView
import java.util.Collections

class BoilerModelListAdapter(
    private val onItemSelectedListener: (BoilerModel?) -> Unit
) : RecyclerView.Adapter<BoilerModelListAdapter.BoilerModelViewHolder>() {

    private val data: MutableList<BoilerModel> = Collections.synchronizedList(mutableListOf())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoilerModelViewHolder =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.boiler_model_item_view, parent, false).let {
                BoilerModelViewHolder(it)
            }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: BoilerModelViewHolder, position: Int) =
        holder.setBoilerModel(data[position])

    /**
     * The caller's entries are copied into the adapter's own list, so later changes to the
     * caller's list are not shown until setData runs again.
     */
    fun setData(data: List<BoilerModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun clear() {
        this.data.clear()
        notifyDataSetChanged()
    }

    inner class BoilerModelViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private var boilerModel: BoilerModel? = null

        /**
         * The layout's root must be a BoilerModelItemView, or creating a holder throws
         * ClassCastException.
         */
        private val view = view as BoilerModelItemView

        init {
            // Set once per holder, the listener reads boilerModel at tap time, so a recycled
            // holder reports its latest model, and null before its first bind.
            this.view.setOnClickListener { onItemSelectedListener(boilerModel) }
        }

        fun setBoilerModel(boilerModel: BoilerModel?) {
            this.boilerModel = boilerModel
            view.setBoilerModel(boilerModel)
        }
    }
}
