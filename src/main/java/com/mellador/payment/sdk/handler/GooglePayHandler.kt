/*
 * Runs one Google Pay payment in two halves joined by stored state. start saves the intent and
 * callback, fetches the gateway's public key off the main thread and opens the Google Pay sheet.
 * onActivityResult, forwarded by the host, picks up the sheet's answer under REQUEST_CODE and
 * hands its JSON to pay. pay extracts the token, creates the payment on a background thread and
 * reports onProcessing and onSuccess together on the main thread. An empty key, a missing answer,
 * a malformed answer and a gateway error all reach the callback as onError on the main thread.
 */
package com.mellador.payment.sdk.handler

import android.app.Activity
import android.content.Intent
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.google.gson.Gson
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PaymentEnv
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.model.PaymentMode
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.DelayedExecutor
import org.json.JSONObject

/**
 * Pays with Google Pay: the request is built from the host's GoogleConfig, the card brands the
 * gateway allows for Google Pay (args["supportCards"]) and the gateway's public key; the sheet's
 * answer arrives in onActivityResult and its token is sent to the gateway as google_pay data.
 */
internal class GooglePayHandler(val activity: Activity) : PaymentHandler {
    /**
     * Both fields are set by start and read later by onActivityResult and pay; a matching result
     * that arrives before any start throws on these lateinit reads.
     */
    private lateinit var paymentIntent: PaymentIntent
    private lateinit var callback: PaymentCallback2

    companion object {
        /**
         * onActivityResult ignores results that carry any other request code.
         */
        const val REQUEST_CODE = 991
        // Card networks the Google Pay API knows; other brands are left out of the request.
        private val NETWORKS = listOf("AMEX", "DISCOVER", "INTERAC", "JCB", "MASTERCARD", "VISA")
    }

    /**
     * Google Pay is offered only when the host passed a GoogleConfig, and start relies on this
     * with a non-null assertion.
     */
    override fun isAvailable(): Boolean = WonderPayment.paymentConfig.googleConfig != null

    override fun start(paymentIntent: PaymentIntent, args: Any?, callback: PaymentCallback2) {
        this.paymentIntent = paymentIntent
        this.callback = callback
        callback.onStart()
        val config = WonderPayment.paymentConfig.googleConfig!!
        // Brand names from args are upper-cased and kept only if Google Pay knows them, so
        // ["visa", "unionpay"] becomes ["VISA"]. When args is not a map or holds no list, all six
        // networks are allowed. A list that filters down to nothing stays empty, because filter
        // never returns null.
        val networks = ((args as? Map<*, *>)?.get("supportCards") as? List<*>)
            ?.map { it.toString().uppercase() }?.filter { it in NETWORKS } ?: NETWORKS
        DelayedExecutor.execute {
            val publicKey = PaymentApiClient.fetchGooglePayPublicKey(config.merchantId)
            DelayedExecutor.runOnMainThread {
                // A missing key ends the run here, before any sheet opens and after onStart has
                // already been reported.
                if (publicKey.isNullOrEmpty()) {
                    callback.onError(PayException("", "Google Pay public key is empty"))
                    return@runOnMainThread
                }
                // The request map is serialized with Gson and parsed by
                // PaymentDataRequest.fromJson. Tokenization is DIRECT with the gateway's key, and
                // totalPrice is formatted with Locale.US, so 88.0 becomes "88.00" with a dot in
                // every locale.
                val request = mapOf(
                    "apiVersion" to 2,
                    "apiVersionMinor" to 0,
                    "merchantInfo" to mapOf("merchantId" to config.merchantId, "merchantName" to config.merchantName),
                    "allowedPaymentMethods" to listOf(mapOf(
                        "type" to "CARD",
                        "parameters" to mapOf(
                            "allowedAuthMethods" to listOf("PAN_ONLY", "CRYPTOGRAM_3DS"),
                            "allowedCardNetworks" to networks
                        ),
                        "tokenizationSpecification" to mapOf(
                            "type" to "DIRECT",
                            "parameters" to mapOf("protocolVersion" to "ECv2", "publicKey" to publicKey)
                        )
                    )),
                    "transactionInfo" to mapOf(
                        "totalPriceStatus" to "FINAL",
                        "totalPrice" to "%.2f".format(java.util.Locale.US, paymentIntent.amount),
                        "currencyCode" to config.currencyCode,
                        "countryCode" to config.countryCode
                    )
                )
                // Only PRODUCTION uses the live Google Pay environment; STAGING and ALPHA both use
                // the test one.
                val environment = if (WonderPayment.paymentConfig.environment == PaymentEnv.PRODUCTION)
                    WalletConstants.ENVIRONMENT_PRODUCTION else WalletConstants.ENVIRONMENT_TEST
                val client = Wallet.getPaymentsClient(activity, Wallet.WalletOptions.Builder().setEnvironment(environment).build())
                // resolveTask shows the sheet and delivers its outcome to the activity's
                // onActivityResult under REQUEST_CODE, which the host passes on to this handler.
                AutoResolveHelper.resolveTask(client.loadPaymentData(PaymentDataRequest.fromJson(Gson().toJson(request))), activity, REQUEST_CODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        when (resultCode) {
            Activity.RESULT_OK -> {
                // A null data intent and a PaymentData that can't be read both end as an error,
                // not as a cancel.
                val json = data?.let { PaymentData.getFromIntent(it) }?.toJson()
                if (json == null) {
                    callback.onError(PayException("", "Google Pay returned no data"))
                    return
                }
                pay(json)
            }
            // Any other result code is reported as an error, with the code's decimal text as the
            // error code.
            Activity.RESULT_CANCELED -> callback.onCanceled()
            else -> callback.onError(PayException(resultCode.toString(), "Google Pay error"))
        }
    }

    private fun pay(json: String) {
        DelayedExecutor.execute {
            try {
                // A malformed answer throws here and is reported through onError.
                val token = JSONObject(json).getJSONObject("paymentMethodData")
                    .getJSONObject("tokenizationData").getString("token")
                // Pre-auth follows the intent's modes, as in CardHandler, and over-completion is
                // never allowed here.
                val detail = PaymentApiClient.createPayment(
                    paymentIntent.orderNumber,
                    paymentIntent.amount,
                    paymentIntent.supportedPaymentModes?.contains(PaymentMode.PRE_AUTH) == true,
                    false,
                    "google_pay",
                    mapOf("token" to token),
                    lineItems = paymentIntent.lineItems,
                    sessionId = paymentIntent.extra?.sessionId
                )
                // No 3-D Secure step follows, so success is reported right after processing.
                DelayedExecutor.runOnMainThread {
                    callback.onProcessing(detail)
                    callback.onSuccess(detail)
                }
            } catch (e: PayException) {
                DelayedExecutor.runOnMainThread { callback.onError(e) }
            } catch (e: Exception) {
                // Other exceptions are wrapped with an empty code and their message, or an empty
                // message when theirs is null.
                DelayedExecutor.runOnMainThread { callback.onError(PayException("", e.message ?: "")) }
            }
        }
    }
}
