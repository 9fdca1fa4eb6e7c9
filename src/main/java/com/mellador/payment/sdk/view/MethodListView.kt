/*
 * Wraps a vertical RecyclerView of payment types behind PaymentMethodView, so callers pass in a
 * list and get taps back as a PayType. The adapter is built once during construction. Its click
 * callback forwards to whatever listener is set when the tap happens, and this variant ignores any
 * preset selection.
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

class MethodListView :FrameLayout,PaymentMethodView {

    /**
     * Only the (Context, Boolean) constructor can make this true. init passes it to the adapter,
     * which is built just once.
     */
    private var showArrow:Boolean = false

    private lateinit var rvMethodView: RecyclerView
    private lateinit var rvMethodAdapter: PaymentMethodAdapter
    private var selectListener: ((PayType) -> Unit)? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, showArrow:Boolean) : super(context) {
        // Must be assigned before init, because init reads it when it creates the adapter.
        this.showArrow = showArrow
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

    override fun getView(): View {
        return this
    }

    override fun setData(payTypeList: List<PayType>) {
        // Every constructor calls init, so the lateinit adapter exists by the time this runs.
        rvMethodAdapter.setItems(payTypeList)
    }

    override fun setSelectListener(listener: (PayType) -> Unit) {
        selectListener = listener
    }

    override fun setSelectedMethod(payType: PayType?) {
        // not used here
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
        rvMethodAdapter = PaymentMethodAdapter(showArrow)
        rvMethodView.adapter = rvMethodAdapter

        // selectListener is read on each tap, so it can be set before or after this call. Taps
        // that come before any listener is set are dropped.
        rvMethodAdapter.setListener { payType ->
            selectListener?.invoke(payType)
        }
    }

}
