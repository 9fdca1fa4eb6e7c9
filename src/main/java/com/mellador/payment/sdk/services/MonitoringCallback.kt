package com.mellador.payment.sdk.services

import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.LogLevel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Result of a monitoring report: nothing waits for it, so it is only logged.
 */
internal class MonitoringCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        WonderPayment.log(LogLevel.ERROR, "monitoring report failed: $e")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { WonderPayment.log(LogLevel.DEBUG, "monitoring report: ${it.code}") }
    }
}
