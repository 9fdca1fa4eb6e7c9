/*
 * The severity passed with each message to WonderPayment.log.
 */
package com.mellador.payment.sdk.model

enum class LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
