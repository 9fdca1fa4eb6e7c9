/*
 * Pairs a PayType with an optional data payload of any type.
 */
package com.mellador.payment.sdk.model

data class PaymentMethod constructor(val type: PayType, val data: Any? = null)
