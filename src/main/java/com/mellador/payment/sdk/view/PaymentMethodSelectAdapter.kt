/*
 * Shows a list of PayType rows with a selected or unselected marker and passes a tapped row to one
 * callback. setItems replaces the rows, and setSelectedType marks one of them. Both redraw every
 * row. onBindViewHolder compares each item with the stored selection to pick its marker. Tapping a
 * row does not change the selection by itself, so the caller must pass the choice back through
 * setSelectedType.
 */
package com.mellador.payment.sdk.view

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.utils.ViewStyler

public class PaymentMethodSelectAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<PayType>()
    private var listener: ((PayType) -> Unit)? = null
    /**
     * Null means no row is marked. A value absent from items also marks nothing.
     */
    private var selectedType: PayType? = null

    @SuppressLint("NotifyDataSetChanged")
    public fun setItems(newData: List<PayType>) {
        items.clear()
        items.addAll(newData)
        notifyDataSetChanged()
    }

    /**
     * The whole list is redrawn because the old and new selected rows are not tracked by position.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedType(payType: PayType?) {
        selectedType = payType
        notifyDataSetChanged()
    }

    public fun setListener(listener: ((PayType) -> Unit)) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is ItemViewHolder) {
            // The match uses ==, so it follows PayType's equals. Two items that compare equal to
            // selectedType would both show as selected.
            holder.bind(items[position], items[position] == selectedType)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_payment_select_item, parent, false)
        return ItemViewHolder(view)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_name)
        private val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
        private val selectView: ImageView = itemView.findViewById(R.id.iv_select)

        /**
         * Theme colours are applied once per inflated row, so the marker tint stays in place
         * whichever marker image is set later.
         */
        init {
            ViewStyler.styleSecondary(itemView)
            nameView.setTextColor(WonderPayment.uiConfig.secondaryButtonColor)
            selectView.setColorFilter(WonderPayment.uiConfig.primaryButtonBackground)
        }

        fun bind(item: PayType, selected: Boolean) {
            val labelId = CardIconProvider.labelResIds[item.type]
            labelId?.let { nameView.setText(it) }

            val iconId = CardIconProvider.iconResIds[item.type]
            iconId?.let { iconView.setImageResource(it) }

            // The marker image is set on every bind, in both states, so a recycled row never keeps
            // the previous item's marker.
            selectView.setImageResource(if (selected) R.mipmap.ic_selected_dot else R.mipmap.ic_unselected)

            // The click only reports the item; the marker moves only after setSelectedType is
            // called.
            itemView.setOnClickListener {
                listener?.invoke(item)
            }
        }
    }
}
