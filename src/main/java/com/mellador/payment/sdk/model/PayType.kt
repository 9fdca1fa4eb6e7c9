package com.mellador.payment.sdk.model

/**
 * Payment methods; type is the gateway's name for each, used in its rules and customer defaults.
 */
enum class PayType(val type: String) {
    CREDIT_CARD("credit_card"),
    ALIPAY("alipay"),
    ALIPAY_HK("alipay_hk"),
    UNIONPAY_WALLET("unionpay_wallet"),
    WECHAT("wechat"),
    GOOGLE_PAY("google_pay"),
    OCTOPUS("octopus"),
    FPS("fps"),
    PAYME("payme");

    companion object {
        // Matches the type ignoring case, so both "alipay_hk" and "ALIPAY_HK" resolve.
        fun fromString(value: String): PayType? = entries.firstOrNull { it.type.equals(value, ignoreCase = true) }
    }
}
