package com.mellador.payment.sdk

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.mellador.payment.sdk.activity.PaymentActivity
import com.mellador.payment.sdk.handler.WechatPayHandler
import com.mellador.payment.sdk.model.FilterOptions
import com.mellador.payment.sdk.model.LogHandler
import com.mellador.payment.sdk.model.LogLevel
import com.mellador.payment.sdk.model.PaymentCallback
import com.mellador.payment.sdk.model.PaymentConfig
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.model.PaymentMethod
import com.mellador.payment.sdk.model.PaymentMethodCallback
import com.mellador.payment.sdk.model.PaymentResult
import com.mellador.payment.sdk.model.UIConfig
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.ActivityListenUtil
import com.mellador.payment.sdk.utils.DelayedExecutor

/**
 * The SDK's entry point. initSDK must run before any other call.
 */
object WonderPayment {
    lateinit var paymentConfig: PaymentConfig
    var uiConfig: UIConfig = UIConfig()
    // Set while a payment runs, so a second pay call is ignored.
    var isPaying: Boolean = false
    private var logHandler: LogHandler = LogHandler.DEFAULT
    private var context: Context? = null

    fun log(level: LogLevel, message: String) = logHandler.log(level, message)

    fun getApplicationContext(): Context? = context

    /**
     * Stores the host's settings, then fetches the gateway's settings in the background; when
     * they arrive they decide uiConfig.paymentRetriesEnabled.
     */
    fun initSDK(
        context: Context,
        paymentConfig: PaymentConfig,
        uiConfig: UIConfig = UIConfig(),
        logHandler: LogHandler = LogHandler.DEFAULT
    ) {
        this.context = context.applicationContext
        this.paymentConfig = paymentConfig
        this.uiConfig = uiConfig
        this.logHandler = logHandler
        DelayedExecutor.execute {
            PaymentApiClient.fetchSettingConfig()?.let { uiConfig.paymentRetriesEnabled = it.paymentRetriesEnabled }
        }
    }

    /**
     * Pays with one method without the payment page. Activity results (UnionPay, Google Pay)
     * reach the payment through ActivityListenUtil: the host's onActivityResult hands them on with
     * ActivityListenUtil.dispatchActivityResult.
     */
    fun pay(activity: FragmentActivity, paymentIntent: PaymentIntent, paymentMethod: PaymentMethod, callback: PaymentCallback) {
        val controller = PaymentController(paymentIntent, callback)
        // A call made while a payment runs is ignored, and the running payment keeps the listener.
        if (!isPaying) ActivityListenUtil.attachListener(activity.supportFragmentManager, controller::onActivityResult)
        controller.pay(activity, paymentMethod)
    }

    /**
     * The host's WeChat entry activity hands WeChat's result code here (0 paid, -2 cancelled); it
     * goes to the WeChat payment waiting for it.
     */
    fun onWechatPayResult(errCode: Int) {
        WechatPayHandler.instance?.handleResult(errCode)
    }

    /**
     * Call before paying with an intent that carries this session id: the session's records are
     * kept if it has an order, otherwise all records are cleared.
     */
    fun resetSession(context: Context, sessionId: String?) = PaymentApiClient.resetSession(context, sessionId)

    /**
     * After a restart: Completed when a payment of this session succeeded, Pending otherwise. Call
     * resetSession(context, sessionId) first, which opens the session store. It asks the gateway,
     * so call it off the main thread.
     */
    fun checkSessionComplete(sessionId: String): PaymentResult = PaymentApiClient.checkSessionComplete(sessionId)

    /**
     * Opens the payment page for paymentIntent; the callback gets the payment's result.
     */
    fun startPayment(activity: Activity, paymentIntent: PaymentIntent, callback: PaymentCallback) {
        PaymentActivity.start(activity, paymentIntent, callback)
    }

    /**
     * Opens the page in select mode: the callback gets the chosen method (a card, or a method with
     * its data), limited to filterOptions' modes, or null when the user goes back.
     */
    fun selectPaymentMethod(activity: Activity, filterOptions: FilterOptions? = null, callback: PaymentMethodCallback) {
        PaymentActivity.startSelect(activity, filterOptions, callback)
    }

    /**
     * Opens the page in preview mode: a saved card opens its page (delete), a method its own page.
     */
    fun previewPaymentMethods(activity: Activity) {
        PaymentActivity.startPreview(activity)
    }
}
