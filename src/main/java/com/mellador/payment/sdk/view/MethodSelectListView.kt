/*
 * Works like the plain method list but is backed by PaymentMethodSelectAdapter, so a chosen
 * PayType can be pushed in and shown. Data, the preset selection and taps all pass through the
 * adapter created in init.
 */
package com.mellador.payment.sdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.model.PayType

class MethodSelectListView :FrameLayout,PaymentMethodView {

    private lateinit var rvMethodView: RecyclerView
    private lateinit var rvMethodAdapter: PaymentMethodSelectAdapter
    private var selectListener: ((PayType) -> Unit)? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    override fun getView(): View = this

    override fun setData(payTypeList: List<PayType>) {
        rvMethodAdapter.setItems(payTypeList)
    }

    override fun setSelectListener(listener: (PayType) -> Unit) {
        selectListener = listener
    }

    override fun setSelectedMethod(payType: PayType?) {
        // Null is passed on too, and the adapter decides how to show that nothing is selected.
        rvMethodAdapter.setSelectedType(payType)
    }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.view_payment_method, this, true)
        layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        rvMethodView = findViewById<RecyclerView>(R.id.rv_method_list)
        rvMethodView.layoutManager = LinearLayoutManager(context)
        // Built during construction, so every PaymentMethodView call finds this lateinit adapter
        // ready.
        rvMethodAdapter = PaymentMethodSelectAdapter()
        rvMethodView.adapter = rvMethodAdapter

        // selectListener is read when the tap happens, so it may be set after construction. With
        // no listener set, taps are dropped.
        rvMethodAdapter.setListener { payType ->
            selectListener?.invoke(payType)
        }
    }

}
