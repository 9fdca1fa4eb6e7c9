package com.mellador.payment.sdk.model

/**
 * Card brands; type is the gateway's brand name.
 */
enum class CardType(val type: String) {
    VISA("visa"),
    MASTERCARD("mastercard"),
    AMEX("amex"),
    UNIONPAY("unionpay"),
    JCB("jcb"),
    DISCOVER("discover"),
    DINERS("diners");

    companion object {
        fun fromString(value: String): CardType? = entries.firstOrNull { it.type.equals(value, ignoreCase = true) }
    }
}
