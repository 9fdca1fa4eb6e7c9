package com.mellador.payment.sdk.model

/**
 * Exactly one of token and error is set.
 */
fun interface TokenAddCallback {
    fun onResult(token: PaymentTokenModel?, error: PayException?)
}
