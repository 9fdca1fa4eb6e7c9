/*
 * Models the four outcomes of a payment as a serializable sealed type; only Failed carries a
 * value, its PayException.
 */
package com.mellador.payment.sdk.model

import java.io.Serializable

/**
 * The result of the payment process
 */
sealed class PaymentResult : Serializable {
    object Completed : PaymentResult()
    object Canceled : PaymentResult()
    data class Failed(val error: PayException) : PaymentResult()
    object Pending : PaymentResult()
}
