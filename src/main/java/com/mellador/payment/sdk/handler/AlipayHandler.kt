/*
 * Runs Alipay payments on Android. For Hong Kong with a configured customer id, start uses the
 * fetched method rules and saved tokens to pick a one-time in-app payment or auto debit; every
 * other case goes straight to an in-app payment. dispatchPayment creates the payment on the
 * server, then hands pending non-token payments to the Alipay PayTask. addToken creates an
 * auto-debit token and, when the user must first accept an agreement in a web view, parks this
 * handler in the companion instance so completeAutoDebit or onTokenFlowResult can resume. Network
 * calls run on DelayedExecutor.execute, and callbacks and dialogs are posted back with
 * runOnMainThread.
 */
package com.mellador.payment.sdk.handler

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.alipay.sdk.app.PayTask
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentDetail
import com.mellador.payment.sdk.model.PaymentEnv
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.model.PaymentMode
import com.mellador.payment.sdk.model.TokenAddCallback
import com.mellador.payment.sdk.model.TokenType
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.DelayedExecutor
import com.mellador.payment.sdk.view.AlertErrorInfoDialog
import com.mellador.payment.sdk.view.AutoDebitDialog
import com.mellador.payment.sdk.view.LoadingDialog
import com.mellador.payment.sdk.view.WebViewDialog
import org.json.JSONObject

/**
 * hongKong picks the ALIPAYHK or ALIPAYCN payment_inst and is the only way into the rules and
 * token flow in start; activity is used for dialogs and for PayTask.
 */
class AlipayHandler(
    private val activity: Activity,
    private val hongKong: Boolean,
) : PaymentHandler {
    companion object {
        /**
         * Non-null only while an agreement web view opened by addToken is pending;
         * completeAutoDebit and onTokenFlowResult reset it to null, so getInstance returns null
         * outside that window.
         */
        private var instance: AlipayHandler? = null
        fun getInstance(): AlipayHandler? = instance

        fun isAppInstalled(context: Context, isHK: Boolean): Boolean {
            return try {
                // getPackageInfo throws NameNotFoundException for a missing package, so any
                // installed package with that name gives true and any other case gives false.
                context.packageManager.getPackageInfo(
                    if (isHK) "hk.alipay.wallet" else "com.eg.android.AlipayGphone", 0
                ) != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    /**
     * Returns true without consulting isAppInstalled.
     */
    override fun isAvailable(): Boolean = true

    /**
     * Set by start; dispatchPayment reads them, so start must run before any payment
     * or auto-debit completion.
     */
    private lateinit var paymentIntent: PaymentIntent
    private lateinit var callback: PaymentCallback2
    /**
     * Set only together with instance in addToken; onTokenFlowResult takes it and clears it, so a
     * repeated result finds null and its ?. calls do nothing.
     */
    private var tokenCallback: TokenAddCallback? = null
    /**
     * Assigned by createPayment inside dispatchPayment and read afterwards by the main-thread
     * callbacks posted from the same run.
     */
    private lateinit var paymentDetail: PaymentDetail

    override fun start(paymentIntent: PaymentIntent, args: Any?, callback: PaymentCallback2) {
        this.paymentIntent = paymentIntent
        this.callback = callback

        // Only this branch consults the server rules; it returns early, and the final
        // dispatchPayment call handles every other case.
        if (hongKong && !WonderPayment.paymentConfig.customerId.isNullOrEmpty()) {
            DelayedExecutor.execute {
                // Runs on the background executor because these are network calls.
                val rules = PaymentApiClient.fetchPaymentMethodRules()
                val salesTypes = rules["sales"]?.toMutableList()
                val autoDebitTypes = rules["auto_debit"]?.toMutableList()
                val payType = if (hongKong) PayType.ALIPAY_HK else PayType.ALIPAY

                // No declared payment modes means a one-time sale is allowed
                val supportsOneTime = salesTypes?.contains(payType.type) == true &&
                        (paymentIntent.supportedPaymentModes.isNullOrEmpty() ||
                                paymentIntent.supportedPaymentModes?.contains(PaymentMode.SALE) == true)
                // Auto debit needs AUTO_DEBIT to be listed explicitly. For example, with
                // supportedPaymentModes null and the type in "sales", supportsOneTime is true and
                // supportsAutoDebit is false, so the next check dispatches an in-app payment.
                val supportsAutoDebit = autoDebitTypes?.contains(payType.type) == true &&
                        paymentIntent.supportedPaymentModes?.contains(PaymentMode.AUTO_DEBIT) == true

                if (!supportsOneTime && !supportsAutoDebit) {
                    DelayedExecutor.runOnMainThread { this.callback.onError(PayException("", "Unsupported payment method!")) }
                    return@execute
                }
                if (supportsOneTime && !supportsAutoDebit) {
                    dispatchPayment("alipay", mapOf("in_app" to mapOf("app_env" to "android", "payment_inst" to if (hongKong) "ALIPAYHK" else "ALIPAYCN")))
                    return@execute
                }

                // At this point auto debit is supported. null means the fetch failed, while an
                // empty list means no token exists yet.
                val tokenList = PaymentApiClient.fetchPaymentTokens(TokenType.ALIPAY_AUTO_DEBIT)
                if (tokenList == null) {
                    DelayedExecutor.runOnMainThread { callback.onError(PayException("", "Network Error")) }
                    return@execute
                }
                if (tokenList.isNotEmpty()) {
                    // An existing token is reused before the user is asked anything, and the first
                    // entry in the list is always taken.
                    dispatchPayment("payment_token", mapOf("token" to tokenList[0].token))
                    return@execute
                }
                // Only auto debit is allowed and no token exists, so a token is created with a
                // loading dialog shown.
                if (!supportsOneTime && supportsAutoDebit) {
                    DelayedExecutor.runOnMainThread {
                        // An error only shows an alert and never reaches the payment callback; a
                        // new token goes straight into a token payment.
                        addToken(getActivity(), true) { tokenModel, error ->
                            if (error != null) {
                                AlertErrorInfoDialog.show(getActivity(), getActivity().resources.getString(R.string.unable_process), error.errorCode + "\n" + error.errorMsg + "\n" + getActivity().resources.getString(R.string.please_try_again))
                            } else if (tokenModel != null) {
                                dispatchPayment("payment_token", mapOf("token" to tokenModel.token))
                            }
                        }
                    }
                    return@execute
                }

                // Both modes are possible: let the user choose between auto debit and a one-time payment
                DelayedExecutor.runOnMainThread {
                    // The dialog shows the amount and currency. Agreeing starts token creation,
                    // and declining falls back to an in-app payment.
                    AutoDebitDialog.show(
                        getActivity(),
                        paymentIntent.amount,
                        paymentIntent.currency,
                        payType,
                    ) { agreed ->
                        if (agreed) {
                            addToken(getActivity(), true) { token, error ->
                                if (error != null) {
                                    AlertErrorInfoDialog.show(getActivity(), getActivity().resources.getString(R.string.unable_process), error.errorCode + "\n" + error.errorMsg + "\n" + getActivity().resources.getString(R.string.please_try_again))
                                } else if (token != null) {
                                    // The choice dialog is dismissed only once a token exists. On
                                    // error it stays up behind the error alert.
                                    AutoDebitDialog.dismissCurrent()
                                    dispatchPayment("payment_token", mapOf("token" to token.token))
                                }
                            }
                        } else {
                            AutoDebitDialog.dismissCurrent()
                            dispatchPayment("alipay", mapOf("in_app" to mapOf("app_env" to "android", "payment_inst" to if (hongKong) "ALIPAYHK" else "ALIPAYCN")))
                        }
                    }
                }
            }
            // Prevents the in-app dispatch below from also running after the background flow has
            // been queued.
            return
        }
        dispatchPayment("alipay", mapOf("in_app" to mapOf("app_env" to "android", "payment_inst" to if (hongKong) "ALIPAYHK" else "ALIPAYCN")))
    }

    fun addToken(context: Activity, showLoading: Boolean, callback: TokenAddCallback) {
        // The loading dialog is shown before the background work starts. It is dismissed after the
        // try block, so this happens whether token creation succeeds or throws a PayException.
        val smallLoading = LoadingDialog(context)
        if (showLoading) smallLoading.show()
        DelayedExecutor.execute {
            val redirectUrl = "${WonderPayment.paymentConfig.fromScheme}://alipay"
            try {
                val result = PaymentApiClient.createAlipayToken(redirectUrl)
                // A "pending" state with a verify URL needs user confirmation, "success" returns
                // the token at once, and any other state is thrown and reported to the callback.
                if (!result.verifyUrl.isNullOrEmpty() && result.state == "pending") {
                    // The user has to confirm the agreement in a web view first
                    DelayedExecutor.runOnMainThread {
                        // The handler and callback are registered before the web view opens, so
                        // the result handlers can find them.
                        instance = this
                        this.tokenCallback = callback
                        WebViewDialog.show(context, result.verifyUrl)
                    }
                } else if (result.state == "success") {
                    DelayedExecutor.runOnMainThread { callback.onResult(result, null) }
                } else {
                    throw PayException("", "AlipayAutoDebit state:${result.state},verifyUrl:${result.verifyUrl}")
                }
            } catch (e: PayException) {
                DelayedExecutor.runOnMainThread { callback.onResult(null, e) }
            }
            if (showLoading) {
                DelayedExecutor.runOnMainThread { smallLoading.dismiss() }
            }
        }
    }

    /**
     * Follows the agreement web view during a payment. It clears the shared instance and closes
     * both dialogs, confirms the agreement state with the server, then pays with the first saved
     * token. Failures show an alert rather than calling the payment callback.
     */
    fun completeAutoDebit(authorizedStatus: Int, params: Map<String, Any>) {
        instance = null
        WebViewDialog.dismissCurrent()
        AutoDebitDialog.dismissCurrent()
        DelayedExecutor.execute {
            try {
                val status = PaymentApiClient.queryAlipayAutoDebitState(params)
                if (status == "success") {
                    val tokenList = PaymentApiClient.fetchPaymentTokens(TokenType.ALIPAY_AUTO_DEBIT)
                    if (tokenList != null) {
                        if (tokenList.isNotEmpty()) {
                            dispatchPayment("payment_token", mapOf("token" to tokenList[0].token))
                        } else {
                            throw PayException("", "No AlipayAutoDebit Token")
                        }
                    } else {
                        throw PayException("", "Network Error")
                    }
                } else {
                    throw PayException("", "AlipayAutoDebit apply state is $status")
                }
            } catch (e: PayException) {
                // A PayException keeps its code in the alert, while other exceptions show only
                // their message.
                DelayedExecutor.runOnMainThread { AlertErrorInfoDialog.show(getActivity(), getActivity().resources.getString(R.string.unable_process), e.errorCode + "\n" + e.errorMsg + "\n" + getActivity().resources.getString(R.string.please_try_again)) }
            } catch (e: Exception) {
                DelayedExecutor.runOnMainThread { AlertErrorInfoDialog.show(getActivity(), getActivity().resources.getString(R.string.unable_process), (e.message ?: "") + "\n" + getActivity().resources.getString(R.string.please_try_again)) }
            }
        }
    }

    /**
     * Same confirmation as completeAutoDebit, but the token is handed to the stored
     * TokenAddCallback instead of being used for a payment.
     */
    fun onTokenFlowResult(authorizedStatus: Int, params: Map<String, Any>) {
        instance = null
        // The callback is captured and the field cleared before the background work, so a second
        // call cannot deliver to it again.
        val tempCallback = tokenCallback
        tokenCallback = null
        WebViewDialog.dismissCurrent()

        DelayedExecutor.execute {
            try {
                // In staging an empty result is treated as a successful authorization
                val status = if (WonderPayment.paymentConfig.environment == PaymentEnv.STAGING && params.isEmpty()) "success"
                else PaymentApiClient.queryAlipayAutoDebitState(params)

                // Anything other than "success", including any state returned by the query,
                // becomes a PayException that is passed to the callback.
                if (status == "success") {
                    val tokenList = PaymentApiClient.fetchPaymentTokens(TokenType.ALIPAY_AUTO_DEBIT)
                    if (tokenList != null) {
                        if (tokenList.isNotEmpty()) {
                            DelayedExecutor.runOnMainThread { tempCallback?.onResult(tokenList[0], null) }
                        } else {
                            throw PayException("", "No AlipayAutoDebit Token")
                        }
                    } else {
                        throw PayException("", "Network Error")
                    }
                } else {
                    throw PayException("", "AlipayAutoDebit apply state is $status")
                }
            } catch (e: PayException) {
                DelayedExecutor.runOnMainThread { tempCallback?.onResult(null, e) }
            } catch (e: Exception) {
                // Unexpected exceptions are wrapped with an empty error code.
                DelayedExecutor.runOnMainThread { tempCallback?.onResult(null, PayException("", e.message ?: "")) }
            }
        }
    }

    /**
     * No-op: the Alipay outcome comes back as the return value of PayTask.payV2, not through an
     * activity result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun getActivity(): Activity = activity

    private fun dispatchPayment(paymentMethod: String, paymentData: Map<String, Any>) {
        // onStart is posted before the payment is created on the server.
        DelayedExecutor.runOnMainThread { callback.onStart() }
        DelayedExecutor.execute {
            try {
                paymentDetail = PaymentApiClient.createPayment(
                    orderNum = paymentIntent.orderNumber,
                    amount = paymentIntent.amount,
                    preAuthorize = false,
                    allowOverCompletion = false,
                    paymentMethod = paymentMethod,
                    paymentData = paymentData,
                    lineItems = paymentIntent.lineItems,
                    sessionId = paymentIntent.extra?.sessionId,
                )
                // onProcessing fires with the created payment before Alipay is invoked.
                DelayedExecutor.runOnMainThread { this.callback.onProcessing(this.paymentDetail) }

                // Token payments and payments that are not pending report success immediately.
                // Only a pending in-app payment needs the payinfo from the acquirer response.
                if (paymentDetail.isPending && paymentMethod != "payment_token") {
                    // A missing body becomes "", and JSONObject then throws. The generic catch
                    // below reports that as onError.
                    val responseBody = paymentDetail.acquirerResponseBody ?: ""
                    val payinfo = JSONObject(responseBody)
                        .getJSONObject("alipay")
                        .getJSONObject("in_app")
                        .getString("payinfo")
                    // payV2 blocks this background thread until Alipay returns, and the true
                    // argument lets Alipay show its own loading indicator.
                    val result = PayTask(getActivity()).payV2(payinfo, true)
                    DelayedExecutor.runOnMainThread {
                        // Alipay result status: 9000 paid, 6001 cancelled by the user
                        if ("9000" == result["resultStatus"]) {
                            this.callback.onSuccess(this.paymentDetail)
                        } else if ("6001" == result["resultStatus"]) {
                            this.callback.onCanceled()
                        } else {
                            // Any other status is reported with resultStatus as the code and memo
                            // as the message, each defaulting to "" when absent.
                            this.callback.onError(
                                PayException(result["resultStatus"] ?: "", result["memo"] ?: "")
                            )
                        }
                    }
                } else {
                    DelayedExecutor.runOnMainThread { this.callback.onSuccess(this.paymentDetail) }
                }
            } catch (e: PayException) {
                DelayedExecutor.runOnMainThread { this.callback.onError(e) }
            } catch (e: Exception) {
                // Failures other than PayException, such as JSON errors, are wrapped with an empty
                // code and the exception message.
                DelayedExecutor.runOnMainThread { this.callback.onError(PayException("", e.message ?: "")) }
            }
        }
    }
}
