package com.mellador.payment.sdk.model

/**
 * Parameter class for payment
 */
data class PaymentIntent constructor(val amount: Double, val currency: String,
                                     val orderNumber: String,
                                     val paymentMethod: PaymentMethod? = null,
                                     var supportedPaymentModes: List<PaymentMode>? = null,
                                     val lineItems:List<LineItem>?= null,
                                     val extra: Extra? = null)
