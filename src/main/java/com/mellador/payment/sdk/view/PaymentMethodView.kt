package com.mellador.payment.sdk.view

import android.view.View
import com.mellador.payment.sdk.model.PayType

/**
 * The list of payment methods as the payment page uses it, whichever style shows it.
 */
interface PaymentMethodView {
    fun getView(): View
    fun setData(payTypeList: List<PayType>)
    fun setSelectListener(listener: (PayType) -> Unit)
    fun setSelectedMethod(payType: PayType?)
}
