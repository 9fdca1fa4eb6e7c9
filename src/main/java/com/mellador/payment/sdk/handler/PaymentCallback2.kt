/*
 * In the shown handlers, onProcessing carries the created payment before onSuccess, and each run
 * ends in onSuccess, onError or onCanceled.
 */
package com.mellador.payment.sdk.handler

import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PaymentDetail

/**
 * What a handler reports while it pays.
 */
abstract class PaymentCallback2 {
    abstract fun onStart()
    abstract fun onProcessing(result: PaymentDetail)
    abstract fun onSuccess(result: PaymentDetail)
    abstract fun onError(error: PayException)
    abstract fun onCanceled()
}
