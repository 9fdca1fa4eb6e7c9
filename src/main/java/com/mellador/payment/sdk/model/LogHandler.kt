/*
 * A single-method logging callback that, as a fun interface, can be given as a lambda; DEFAULT
 * sends each level to the matching android.util.Log call under one fixed tag.
 */
package com.mellador.payment.sdk.model

import android.util.Log

fun interface LogHandler {
    fun log(level: LogLevel, message: String)

    companion object {
        // @JvmField exposes DEFAULT to Java callers as a static field.
        @JvmField
        val DEFAULT: LogHandler = DefaultLogger()

        class DefaultLogger : LogHandler {
            override fun log(level: LogLevel, message: String) {
                when (level) {
                    LogLevel.DEBUG -> Log.d("WonderPaymentLog", message)
                    LogLevel.INFO  -> Log.i("WonderPaymentLog", message)
                    LogLevel.WARNING    -> Log.w("WonderPaymentLog", message)
                    LogLevel.ERROR -> Log.e("WonderPaymentLog", message)
                }
            }
        }
    }
}
