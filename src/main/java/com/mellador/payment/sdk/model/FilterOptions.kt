/*
 * Optional list of payment modes, which is null when not supplied.
 */
package com.mellador.payment.sdk.model

data class FilterOptions(
    val supportedPaymentModes : List<PaymentMode>? = null
)
