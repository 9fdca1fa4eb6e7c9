/*
 * The handler runs a WeChat Pay payment whose outcome arrives through handleResult, not
 * onActivityResult. start reports onStart, then on a background thread creates the payment with
 * the configured WeChat app id. onProcessing is posted to the main thread, and the pay info is
 * parsed from the acquirer response into a PayReq. Before the request is sent, the handler is
 * stored in the companion so that instance can return it. handleResult clears that reference and
 * maps WeChat's code to a callback, which relies on callback and paymentDetail already being set
 * by start and runPay.
 */
package com.mellador.payment.sdk.handler

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PaymentDetail
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.DelayedExecutor
import org.json.JSONObject

internal class WechatPayHandler(val activity: Activity) : PaymentHandler {
    var api: IWXAPI? = null
        private set
    private lateinit var callback: PaymentCallback2
    private lateinit var paymentDetail: PaymentDetail
    private lateinit var paymentIntent: PaymentIntent

    fun isWechatInstalled(): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // case maps to false.
            activity.packageManager.getPackageInfo("com.tencent.mm", 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // 0 is success and -2 is user cancel in WeChat's result codes
    fun handleResult(code: Int) {
        // Cleared before dispatching, so instance returns null from here on.
        wechatPayHandler = null
        // Any other code becomes onError with the code as text and an empty message, so -1 gives
        // PayException("-1", "").
        when {
            0 == code -> callback.onSuccess(paymentDetail)
            -2 == code -> callback.onCanceled()
            else -> callback.onError(PayException(code.toString(), ""))
        }
    }

    override fun isAvailable(): Boolean {
        // Both must hold: a non-empty configured app id and the WeChat app installed on the
        // device.
        return !WonderPayment.paymentConfig.wechatAppId.isNullOrEmpty() && isWechatInstalled()
    }

    override fun start(paymentIntent: PaymentIntent, args: Any?, callback: PaymentCallback2) {
        this.paymentIntent = paymentIntent
        this.callback = callback

        callback.onStart()

        DelayedExecutor.execute {
            runPay(this, paymentIntent, callback)
        }
    }

    private fun runPay(handler: WechatPayHandler, paymentIntent: PaymentIntent, callback: PaymentCallback2) {
        try {
            handler.paymentDetail = PaymentApiClient.createPayment(
                paymentIntent.orderNumber,
                paymentIntent.amount,
                false,
                false,
                "wechatpay",
                mapOf("in_app" to mapOf("app_id" to WonderPayment.paymentConfig.wechatAppId)),
                lineItems = paymentIntent.lineItems,
                sessionId = paymentIntent.extra?.sessionId
            )

            // onProcessing is posted right after creation and before parsing, so a parse failure
            // below reaches the callback as onError after onProcessing.
            DelayedExecutor.runOnMainThread {
                notifyProcessing(callback, handler)
            }

            // payinfo is itself a JSON string and is parsed again below. A null body or a missing
            // key throws JSONException, which the generic catch reports.
            val launchParams = JSONObject(
                handler.paymentDetail.acquirerResponseBody ?: ""
            ).getJSONObject("wechat_pay")
                .getJSONObject("in_app")
                .getString("payinfo")

            handler.api = WXAPIFactory.createWXAPI(handler.activity, WonderPayment.paymentConfig.wechatAppId, true)
            val json = JSONObject(launchParams)
            // optString returns "" for an absent key, so a missing field does not throw here and
            // is sent empty.
            val wxPayReq = PayReq().apply {
                appId = WonderPayment.paymentConfig.wechatAppId
                partnerId = json.optString("partnerid")
                prepayId = json.optString("prepay_id")
                packageValue = json.optString("package")
                nonceStr = json.optString("nonceStr")
                timeStamp = json.optString("timeStamp")
                sign = json.optString("paySign")
            }
            // Set before sendReq, so instance already returns this handler once the request is
            // out.
            wechatPayHandler = handler
            // The request is sent from the background thread, not the main thread.
            handler.api?.sendReq(wxPayReq)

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

    private fun notifyProcessing(callback: PaymentCallback2, handler: WechatPayHandler) {
        callback.onProcessing(handler.paymentDetail)
    }

    private fun notifyPayError(callback: PaymentCallback2, e: PayException) {
        callback.onError(e)
    }

    private fun notifyException(callback: PaymentCallback2, e: Exception) {
        callback.onError(PayException("", e.message ?: ""))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // do nothing
    }

    companion object {
        // Set just before the pay request is sent, cleared when its result is handled.
        private var wechatPayHandler: WechatPayHandler? = null
        /**
         * The getter exposes the stored handler read-only. It is null before any request and again
         * after handleResult.
         */
        val instance: WechatPayHandler?
            get() = wechatPayHandler
    }
}
