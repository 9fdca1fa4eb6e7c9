package com.mellador.payment.sdk.handler

import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PaymentDetail

/**
 * What a handler reports while it pays. The handlers' names (onProcessing, onSuccess, onError,
 * onCanceled) lead to the ones the controller overrides.
 */
abstract class PaymentCallback2 {
    abstract fun onStart()
    abstract fun onCreated(result: PaymentDetail)
    abstract fun onCompleted(result: PaymentDetail)
    abstract fun onFailed(error: PayException)
    abstract fun onCancel()

    fun onProcessing(result: PaymentDetail) = onCreated(result)
    fun onSuccess(result: PaymentDetail) = onCompleted(result)
    fun onError(error: PayException) = onFailed(error)
    fun onCanceled() = onCancel()
}
