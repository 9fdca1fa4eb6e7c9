package com.mellador.payment.sdk.model

/**
 * Kinds of saved payment token; type is the gateway's token_type.
 */
enum class TokenType(val type: String) {
    CREDIT_CARD("credit_card"),
    ALIPAY_AUTO_DEBIT("alipay_auto_debit")
}
