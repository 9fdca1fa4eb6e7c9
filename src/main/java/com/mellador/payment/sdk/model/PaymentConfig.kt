package com.mellador.payment.sdk.model

import java.util.Locale

/**
 * SDK configuration object
 *
 * @property wechatAppId The WeChat AppId.
 */
data class PaymentConfig(
    val appId: String,
    var customerId: String? = null,
    var fromScheme: String? = null,
    val environment: PaymentEnv,
    var locale: Locale? = null,
    val wechatAppId: String? = null,
    val googleConfig: GoogleConfig? = null,
    val originalBusinessId: String? = null
)
