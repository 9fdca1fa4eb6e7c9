/*
 * The gateway environment; only PRODUCTION selects Google Pay's live environment.
 */
package com.mellador.payment.sdk.model

enum class PaymentEnv {
    PRODUCTION,
    STAGING,
    ALPHA
}
