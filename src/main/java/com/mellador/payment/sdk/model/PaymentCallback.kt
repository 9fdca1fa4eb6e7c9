/*
 * Receives the PaymentResult of a payment run through startPayment or pay.
 */
package com.mellador.payment.sdk.model

fun interface PaymentCallback {
    fun onPaymentResult(result: PaymentResult)
}
