package com.mellador.payment.sdk.model

/**
 * method is null when the user leaves without choosing.
 */
fun interface PaymentMethodCallback {
    fun onSelected(method: PaymentMethod?)
}
