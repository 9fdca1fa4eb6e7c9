package com.mellador.payment.sdk.view

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows each section view as one row of the page, in the order of its tag. A view moves into the
 * row that shows it, leaving any row that held it before.
 */
internal class PaymentHomeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var sections = listOf<View>()

    @SuppressLint("NotifyDataSetChanged")
    fun setSections(sections: Map<View, Int>) {
        this.sections = sections.entries.sortedBy { it.value }.map { it.key }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = sections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = FrameLayout(parent.context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView as FrameLayout
        val view = sections[position]
        if (view.parent === row) return
        (view.parent as? ViewGroup)?.removeView(view)
        row.removeAllViews()
        row.addView(view)
    }
}
