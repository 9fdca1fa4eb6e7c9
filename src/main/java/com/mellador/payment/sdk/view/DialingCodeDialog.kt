/*
 * The host sets the listener and the selected code before the sheet is shown. onCreateView then
 * parses the countries file with Gson and hands the list and the code to DialingCodeAdapter. It
 * wires a row tap to report that country and close the sheet. Both values sit in plain fields that
 * only onCreateView reads.
 */
package com.mellador.payment.sdk.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.CountryModel

/**
 * Lists the countries shipped in res/raw/countries.json with their calling codes; tapping one
 * hands it to the confirm listener and closes the sheet.
 */
internal class DialingCodeDialog : BottomSheetDialogFragment() {

    private var confirmListener: ((CountryModel) -> Unit)? = null
    /**
     * Read only in onCreateView, so setting it after the sheet is built does not change which row
     * is marked.
     */
    private var callingCode: String? = null

    fun setConfirmListener(listener: (CountryModel) -> Unit) {
        confirmListener = listener
    }

    // The calling code marked in the list the next time it opens; null marks none.
    fun setSelect(callingCode: String?) {
        this.callingCode = callingCode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the bottom sheet adds the returned view itself.
        val view = inflater.inflate(R.layout.dialog_dialing_code, container, false)
        view.setBackgroundColor(WonderPayment.uiConfig.background)
        view.findViewById<TextView>(R.id.tv_title).setTextColor(WonderPayment.uiConfig.primaryTextColor)
        // The file is parsed every time the view is created; use closes the reader even if parsing
        // throws.
        val countries: List<CountryModel> = resources.openRawResource(R.raw.countries).reader().use {
            // The TypeToken keeps the List<CountryModel> element type, which a plain class literal
            // would lose.
            Gson().fromJson(it, object : TypeToken<List<CountryModel>>() {}.type)
        }
        val adapter = DialingCodeAdapter()
        adapter.submitData(countries, callingCode)
        adapter.setOnItemClickListener { country ->
            confirmListener?.invoke(country)
            // With no listener set, a tap still closes the sheet.
            dismiss()
        }
        view.findViewById<RecyclerView>(R.id.rv_dialing_code).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            this.adapter = adapter
        }
        return view
    }
}
