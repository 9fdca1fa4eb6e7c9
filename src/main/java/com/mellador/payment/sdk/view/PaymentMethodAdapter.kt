/*
 * Shows a list of PayType entries as tappable rows, each with a label, an icon and an optional
 * arrow, and reports a tapped entry to one callback. setItems replaces the backing list and
 * redraws everything. onCreateViewHolder inflates a row and builds an ItemViewHolder, which
 * applies the shared theme colours once. onBindViewHolder then fills that holder from the item at
 * its position.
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

/**
 * showArrow is fixed at construction and applied to every row on each bind, so one adapter shows
 * arrows on all rows or on none.
 */
internal class PaymentMethodAdapter(val showArrow: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<PayType>()
    private var listener: ((PayType) -> Unit)? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(newData: List<PayType>) {
        // The list is cleared and refilled in place rather than holding the caller's list, so
        // later changes to newData do not reach the adapter.
        items.clear()
        items.addAll(newData)
        notifyDataSetChanged()
    }

    fun setListener(listener: ((PayType) -> Unit)) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Only one view type is ever created, so this check always passes; it narrows the holder
        // type for the bind call.
        if (holder is ItemViewHolder) {
            holder.bind(items[position])
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_payment_item, parent, false)
        return ItemViewHolder(view)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_name)
        private val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
        private val arrowView: ImageView = itemView.findViewById(R.id.iv_right)

        /**
         * Styling runs once per inflated row, not per bind, because theme colours do not vary by
         * item.
         */
        init {
            ViewStyler.styleSecondary(itemView)
            nameView.setTextColor(WonderPayment.uiConfig.secondaryButtonColor)
            arrowView.setColorFilter(WonderPayment.uiConfig.primaryButtonBackground)
        }

        fun bind(item: PayType) {
            // When the type has no label or icon entry, the view is left as it was, so a recycled
            // row keeps its previous content.
            val labelId = CardIconProvider.labelResIds[item.type]
            labelId?.let { nameView.setText(it) }

            val iconId = CardIconProvider.iconResIds[item.type]
            iconId?.let { iconView.setImageResource(it) }

            // The listener is read at click time, so a listener set after binding still receives
            // taps.
            itemView.setOnClickListener {
                listener?.invoke(item)
            }
            arrowView.visibility = if (showArrow) View.VISIBLE else View.GONE
        }
    }
}
