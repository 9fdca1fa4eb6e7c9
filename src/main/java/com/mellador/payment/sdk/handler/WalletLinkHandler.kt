package com.mellador.payment.sdk.handler

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.DelayedExecutor
import org.json.JSONObject

/**
 * Pays through a wallet app opened by a link: the payment is created under paymentMethod, the
 * wallet is opened from the gateway's answer (<paymentMethod>.in_app.payinfo), and the pending
 * result is handed on so the controller polls it.
 */
internal open class WalletLinkHandler(val activity: Activity, private val paymentMethod: String) : PaymentHandler {

    override fun isAvailable(): Boolean = true

    override fun start(paymentIntent: PaymentIntent, args: Any?, callback: PaymentCallback2) {
        pay(paymentIntent, paymentIntent.amount, false, callback)
    }

    protected fun pay(paymentIntent: PaymentIntent, amount: Double, allowOverCompletion: Boolean, callback: PaymentCallback2) {
        callback.onStart()
        DelayedExecutor.execute {
            try {
                val detail = PaymentApiClient.createPayment(
                    paymentIntent.orderNumber,
                    amount,
                    false,
                    allowOverCompletion,
                    paymentMethod,
                    mapOf("in_app" to emptyMap<String, String>()),
                    lineItems = paymentIntent.lineItems,
                    sessionId = paymentIntent.extra?.sessionId
                )
                // A missing or malformed answer throws here and is reported through onError.
                val link = if (detail.isPending) JSONObject(detail.acquirerResponseBody ?: "")
                    .getJSONObject(paymentMethod).getJSONObject("in_app").getString("payinfo") else null
                DelayedExecutor.runOnMainThread {
                    callback.onProcessing(detail)
                    try {
                        link?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                        callback.onSuccess(detail)
                    } catch (e: Exception) {
                        callback.onError(PayException("", e.message ?: ""))
                    }
                }
            } catch (e: PayException) {
                DelayedExecutor.runOnMainThread { callback.onError(e) }
            } catch (e: Exception) {
                DelayedExecutor.runOnMainThread { callback.onError(PayException("", e.message ?: "")) }
            }
        }
    }

    // The wallet's outcome is read from the gateway by polling.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
