package com.mellador.payment.sdk.handler

import android.app.Activity
import android.content.Intent
import com.mellador.payment.sdk.model.CardInputModel
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.model.PaymentMode
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.DelayedExecutor
import com.mellador.payment.sdk.view.WebViewDialog

/**
 * Pays with a card typed in (a CardInputModel, sent as credit_card, which createPayment encrypts)
 * or a saved one (a PaymentTokenModel, sent as payment_token). A 3-D Secure redirect is shown in
 * a WebViewDialog, and the still pending result is then handed on to be polled.
 */
internal class CardHandler(val activity: Activity) : PaymentHandler {

    override fun isAvailable(): Boolean = true

    override fun start(paymentIntent: PaymentIntent, args: Any?, callback: PaymentCallback2) {
        val threeDs = mapOf(
            "success_return_url" to PaymentApiClient.getReturnUrl(true),
            "fail_return_url" to PaymentApiClient.getReturnUrl(false)
        )
        var billingAddress: Map<String, Any?>? = null
        val (paymentMethod, paymentData) = when (args) {
            is CardInputModel -> {
                billingAddress = mapOf("first_name" to args.firstName, "last_name" to args.lastName, "phone_number" to args.phoneNumber)
                "credit_card" to mapOf(
                    "number" to args.number,
                    "exp_month" to args.expMonth,
                    "exp_year" to args.expYear,
                    "cvv" to args.cvv,
                    "holder_name" to args.holderName,
                    "card_reader_mode" to "manual",
                    "3ds" to threeDs
                )
            }
            is PaymentTokenModel -> "payment_token" to mapOf("token" to args.token, "3ds" to threeDs)
            else -> {
                callback.onError(PayException("", "Unsupported payment method!"))
                return
            }
        }
        callback.onStart()
        DelayedExecutor.execute {
            try {
                val detail = PaymentApiClient.createPayment(
                    paymentIntent.orderNumber,
                    paymentIntent.amount,
                    // Pre-auth whenever the intent's modes include it, as the payment page reads them.
                    paymentIntent.supportedPaymentModes?.contains(PaymentMode.PRE_AUTH) == true,
                    false,
                    paymentMethod,
                    paymentData,
                    billingAddress,
                    paymentIntent.lineItems,
                    paymentIntent.extra?.sessionId
                )
                DelayedExecutor.runOnMainThread {
                    callback.onProcessing(detail)
                    val redirectUrl = detail.threeDs?.redirectUrl
                    if (detail.isPending && !redirectUrl.isNullOrEmpty()) {
                        // Either return path hands the pending result on to be polled; closing
                        // the page by hand cancels.
                        WebViewDialog.show(activity, redirectUrl).setCloseListener { verified ->
                            if (verified == null) callback.onCanceled() else callback.onSuccess(detail)
                        }
                    } else {
                        callback.onSuccess(detail)
                    }
                }
            } catch (e: PayException) {
                DelayedExecutor.runOnMainThread { callback.onError(e) }
            } catch (e: Exception) {
                DelayedExecutor.runOnMainThread { callback.onError(PayException("", e.message ?: "")) }
            }
        }
    }

    /**
     * Closes a 3-D Secure page still open once the payment has ended.
     */
    fun reset() {
        WebViewDialog.dismissCurrent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
