package com.mellador.payment.sdk.handler

import android.content.Intent
import com.mellador.payment.sdk.model.PaymentIntent

/**
 * One payment method's flow. The controller asks isAvailable() first, then start() runs the
 * payment and reports to the callback; results of activities the flow opened arrive through
 * onActivityResult.
 */
interface PaymentHandler {
    fun isAvailable(): Boolean
    fun start(paymentIntent: PaymentIntent, args: Any?, callback: PaymentCallback2)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
