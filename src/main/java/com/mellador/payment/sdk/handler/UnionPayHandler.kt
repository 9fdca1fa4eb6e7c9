/*
 * The handler runs a UnionPay wallet payment in four steps. start reports onStart right away and
 * then creates the payment on DelayedExecutor's background thread. A payment that is not pending
 * reports success at once. A pending payment has its pay info read from the acquirer response, and
 * the wallet is launched on the main thread after onProcessing. The wallet's answer returns
 * through onActivityResult, which reads callback and paymentDetail, so start and runPay must have
 * set both before a result can be handled.
 */
package com.mellador.payment.sdk.handler

import android.app.Activity
import android.content.Intent
import com.unionpay.UPPayAssistEx
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PaymentDetail
import com.mellador.payment.sdk.model.PaymentEnv
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.DelayedExecutor
import org.json.JSONObject

/**
 * Pays through the UnionPay wallet. The payment is created in the background, callbacks are
 * posted to the main thread, and the wallet's outcome arrives in onActivityResult.
 */
internal class UnionPayHandler(val activity: Activity) : PaymentHandler {
    private lateinit var paymentIntent: PaymentIntent
    private lateinit var paymentDetail: PaymentDetail
    private lateinit var callback: PaymentCallback2

    override fun isAvailable(): Boolean {
        return true
    }

    override fun start(paymentIntent: PaymentIntent, args: Any?, callback: PaymentCallback2) {
        this.paymentIntent = paymentIntent
        this.callback = callback

        callback.onStart()

        DelayedExecutor.execute {
            runPay(this, paymentIntent, callback)
        }
    }

    private fun runPay(handler: UnionPayHandler, paymentIntent: PaymentIntent, callback: PaymentCallback2) {
        try {
            val detail = PaymentApiClient.createPayment(
                paymentIntent.orderNumber,
                paymentIntent.amount,
                false,
                false,
                "unionpay_wallet",
                mapOf("in_app" to emptyMap<String, String>()),
                lineItems = paymentIntent.lineItems,
                sessionId = paymentIntent.extra?.sessionId
            )
            // Stored on the handler so that the main-thread steps posted below, and
            // onActivityResult later, read the same detail.
            handler.paymentDetail = detail

            // A payment that is not pending needs no wallet step, so success is reported and
            // UnionPay is never launched.
            if (!detail.isPending) {
                DelayedExecutor.runOnMainThread {
                    notifyPaySuccess(callback, handler)
                }
                return
            }

            // A null body becomes "", which JSONObject rejects with a JSONException. A missing key
            // also throws. Both reach the generic catch below and end as onError.
            val launchParams = JSONObject(detail.acquirerResponseBody ?: "")
                .getJSONObject("unionpay_wallet")
                .getJSONObject("in_app")
                .getString("payinfo")

            DelayedExecutor.runOnMainThread {
                launchUnionPay(callback, handler, launchParams)
            }
        } catch (e: PayException) {
            DelayedExecutor.runOnMainThread {
                notifyPayError(callback, e)
            }
        } catch (e: Exception) {
            DelayedExecutor.runOnMainThread {
                notifyException(callback, e)
            }
        }
    }

    private fun notifyPaySuccess(callback: PaymentCallback2, handler: UnionPayHandler) {
        callback.onSuccess(handler.paymentDetail)
    }

    private fun launchUnionPay(callback: PaymentCallback2, handler: UnionPayHandler, launchParams: String) {
        callback.onProcessing(handler.paymentDetail)
        // "01" selects the UnionPay test environment, "00" production
        val environment = if (WonderPayment.paymentConfig.environment == PaymentEnv.STAGING) "01" else "00"
        UPPayAssistEx.startPay(handler.activity, null, null, launchParams, environment)
    }

    private fun notifyPayError(callback: PaymentCallback2, e: PayException) {
        callback.onError(e)
    }

    private fun notifyException(callback: PaymentCallback2, e: Exception) {
        callback.onError(PayException("", e.message ?: ""))
    }

    /**
     * requestCode and resultCode are ignored. An intent without a pay_result string, or with a
     * value other than success, fail or cancel in any letter case, produces no callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val payResult = data?.extras?.getString("pay_result") ?: return
        when {
            "success".equals(payResult, ignoreCase = true) -> callback.onSuccess(paymentDetail)
            "fail".equals(payResult, ignoreCase = true) -> callback.onError(PayException("", "fail"))
            "cancel".equals(payResult, ignoreCase = true) -> callback.onCanceled()
        }
    }
}
