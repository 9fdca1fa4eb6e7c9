/*
 * Shows a selectable list of countries with flag, name and dialing code, and marks the row whose
 * calling code equals the selected one. submitData replaces the list and the selection together.
 * Taps go to the callback set with setOnItemClickListener.
 */
package com.mellador.payment.sdk.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.CountryModel
import com.mellador.payment.sdk.utils.AmountFormatter

internal class DialingCodeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter clears and refills this list in place. Adapter positions index straight into it.
     */
    val countries = mutableListOf<CountryModel>()

    /**
     * Compared by equality with each country's callingCode on every bind. A null value matches no
     * row unless that row's callingCode is also null.
     */
    var selectedCallingCode:String? = null

    override fun getItemCount(): Int = countries.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // The selection is worked out again on every bind, so a recycled row shows the check
            // only when its new country's code matches.
            holder.bind(countries[position],countries[position].callingCode == selectedCallingCode)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_dialing_code_item, parent, false)
        return ItemViewHolder(view)
    }

    fun submitData(newData: List<CountryModel>, callingCode:String?) {
        countries.clear()
        countries.addAll(newData)
        selectedCallingCode = callingCode
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val flagView: ImageView = itemView.findViewById(R.id.iv_flag)
        private val nameView: TextView = itemView.findViewById(R.id.tv_name)
        private val codeView: TextView = itemView.findViewById(R.id.tv_code)
        private val selectView: ImageView = itemView.findViewById(R.id.iv_select)

        /**
         * Colors are read from the global UI config once per holder. Holders that already exist
         * keep the colors they were given at creation.
         */
        init {
            nameView.setTextColor(WonderPayment.uiConfig.primaryTextColor)
            codeView.setTextColor(WonderPayment.uiConfig.primaryTextColor)
            selectView.setColorFilter(WonderPayment.uiConfig.primaryButtonBackground)
        }

        fun bind(item: CountryModel,isSelected:Boolean) {
            nameView.text = AmountFormatter.getCountryName(item)
            codeView.text = "+" + item.callingCode
            selectView.visibility = if (isSelected) View.VISIBLE else View.GONE
            // Flag drawables are looked up by name: flag_<lowercase alpha2 code>
            val resId = flagView.resources.getIdentifier(
                "flag_${item.alpha2.lowercase()}",
                "drawable",
                flagView.context.packageName
            )
            // With alpha2 "HK", the drawable looked up is flag_hk in the app's own package.
            flagView.setImageResource(resId)
            // The listener field is read when the row is tapped, so a listener registered after
            // binding still gets clicks.
            itemView.setOnClickListener { onItemClick(item,it) }
        }

        private fun onItemClick(item: CountryModel, view: View) {
            itemClickListener?.invoke(item)
        }
    }

    /**
     * Holds one callback at a time. A later registration replaces it, and taps before any
     * registration do nothing.
     */
    private var itemClickListener: ((CountryModel) -> Unit)? = null

    fun setOnItemClickListener(listener: (CountryModel) -> Unit) {
        itemClickListener = listener
    }

}
