/*
 * Runs one payment from start to final result. `pay` picks a handler for the payment method, and
 * the handler reports progress through `listener`. A pending result starts background polling of
 * the payment detail, which ends in `handleResult` or `handleError` on the main thread. Both paths
 * clear the shared `isPaying` flag, reset a card handler, notify `paymentCallback` and dismiss the
 * full-screen loading dialog. `pay` must run first, because it creates the dialog that every
 * callback uses.
 */
package com.mellador.payment.sdk

import android.app.Activity
import android.content.Intent
import com.mellador.payment.sdk.WonderPayment.isPaying
import com.mellador.payment.sdk.WonderPayment.log
import com.mellador.payment.sdk.handler.AlipayHandler
import com.mellador.payment.sdk.handler.CardHandler
import com.mellador.payment.sdk.handler.FpsHandler
import com.mellador.payment.sdk.handler.GooglePayHandler
import com.mellador.payment.sdk.handler.OctopusHandler
import com.mellador.payment.sdk.handler.PaymeHandler
import com.mellador.payment.sdk.handler.PaymentCallback2
import com.mellador.payment.sdk.handler.PaymentHandler
import com.mellador.payment.sdk.handler.UnionPayHandler
import com.mellador.payment.sdk.handler.WechatPayHandler
import com.mellador.payment.sdk.model.LogLevel
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentCallback
import com.mellador.payment.sdk.model.PaymentDetail
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.model.PaymentMethod
import com.mellador.payment.sdk.model.PaymentResult
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.DelayedExecutor
import com.mellador.payment.sdk.view.LoadingFullDialog
import java.util.concurrent.ScheduledFuture

class PaymentController(private val paymentIntent: PaymentIntent, private val paymentCallback: PaymentCallback) {

    /**
     * Assigned only in `pay`, so any listener or result path that runs before `pay` would throw
     * when it reaches this dialog.
     */
    private lateinit var fullLoading: LoadingFullDialog
    /**
     * Replaced on every accepted `pay` call, so activity results and the card-reset checks always
     * go to the most recent handler.
     */
    private var handler: PaymentHandler? = null
    /**
     * Set only when a result reports success, and kept after that.
     */
    var paymentDetail: PaymentDetail? = null


    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        log(LogLevel.INFO, "onActivityResult:$requestCode,$resultCode")
        // Does nothing when `pay` has not yet chosen a handler.
        handler?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Handed to the handler in `pay`, and is the only way handlers report back to this controller.
     */
    private val listener = object : PaymentCallback2() {
        override fun onProcessing(result: PaymentDetail) {
            log(LogLevel.INFO, "onCreated")
        }

        override fun onSuccess(result: PaymentDetail) {
            log(LogLevel.INFO, "onCompleted:$result")
            if (result.isPending) {  // 等待付款结果
                fullLoading.show()
                // The order number comes from the intent, while the uuid comes from the pending
                // result that this callback received.
                startPolling(paymentIntent.orderNumber, result.uuid)
            } else {   // 支付结果
                handleResult(result)
            }

        }

        override fun onStart() {
            log(LogLevel.INFO, "onStart")
            // Only card and Google Pay payments show the dialog at start, while every payment
            // method shows it once polling begins.
            if (handler is CardHandler || handler is GooglePayHandler) {
                fullLoading.show()
            }
        }

        override fun onError(error: PayException) {
            log(LogLevel.INFO, "onFailed:$error")
            cancelPolling()
            handleError(error)
        }

        override fun onCanceled() {
            log(LogLevel.INFO, "onCancel")
            isPaying = false
            cancelPolling()
            paymentCallback.onPaymentResult(PaymentResult.Canceled)
            fullLoading.dismiss()
        }

    }


    /**
     * 发起支付
     */
    fun pay(activity: Activity, paymentMethod: PaymentMethod) {
        log(LogLevel.INFO, "pay:$paymentMethod")
        // A second `pay` call while one is running is ignored, and it gets no callback.
        if (isPaying) return
        isPaying = true
        // Clears the flag after the delay even if the payment is still in progress, so the
        // re-entry guard expires on its own.
        DelayedExecutor.schedule(10000,::resetPaying)
        fullLoading = LoadingFullDialog(activity)

        handler = when (paymentMethod.type) {
            PayType.CREDIT_CARD -> CardHandler(activity)
            PayType.ALIPAY -> AlipayHandler(activity, false)
            PayType.ALIPAY_HK -> AlipayHandler(activity, true)
            PayType.UNIONPAY_WALLET -> UnionPayHandler(activity)
            PayType.WECHAT -> WechatPayHandler(activity)
            PayType.GOOGLE_PAY -> GooglePayHandler(activity)
            PayType.OCTOPUS -> OctopusHandler(activity)
            PayType.FPS -> FpsHandler(activity)
            PayType.PAYME -> PaymeHandler(activity)
            else -> {
                // Returns before `start`, and `handleError` has already cleared `isPaying` and
                // reported `Failed`.
                handleError(PayException("", "Unsupported payment method!"))
                return
            }
        }

        // 可用支付方式
        if (handler!!.isAvailable()) {
            log(LogLevel.INFO, "doPay:$paymentMethod\n      $paymentIntent")
            handler!!.start(paymentIntent, paymentMethod.data, listener)
        } else
            handleError(PayException("", "Unsupported payment method!"))

    }

    private var scheduledTask: ScheduledFuture<*>? = null

    /**
     * 轮询付款结果
     */
    private var pollCount = 20

    /**
     * Each run where the detail is null or still pending lowers `pollCount` by one, starting at
     * 20. The 20th such run leaves it at 0, and the 21st drops it to -1 and raises a timeout
     * error.
     */
    private fun startPolling(orderNum: String, uuid: String) {
        pollCount = 20
        scheduledTask = DelayedExecutor.scheduleRepeating(1,
            details@ {
                try {
                    val detail = PaymentApiClient.getPaymentDetail(orderNum, uuid)
                    // A null detail is not treated as an error, and it still uses up one poll.
                    if (detail != null)
                        if (!detail.isPending) {
                        // A final result is passed to handleResult on the main thread.
                        // The polling task then cancels itself with false, which does not
                        // interrupt the run that is currently executing, and ends this run, so no
                        // timeout follows the result.
                        DelayedExecutor.runOnMainThread {
                            handleResult(detail)
                        }
                        // 停止轮询
                        cancelPolling(false)
                        return@details
                    }

                    pollCount--
                    if (pollCount < 0) throw PayException("", "Timeout")
                } catch (e: PayException) {
                    // Errors are sent to the main thread first, and then the repeating task is
                    // stopped.
                    DelayedExecutor.runOnMainThread {
                        handleError(e)
                    }
                    cancelPolling(false)
                } catch (e: Exception) {
                    DelayedExecutor.runOnMainThread {
                        // Any other failure is wrapped as a `PayException`, and a missing message
                        // becomes an empty string.
                        handleError(PayException("", e.message ?: ""))
                    }
                    cancelPolling(false)
                }
            })
    }

    /**
     * 停止轮询
     */
    private fun cancelPolling(mayInterruptIfRunning:Boolean = true) {
        // By default this interrupts a run in progress, as happens from `onError` and
        // `onCanceled`. Calls made from inside the polling task pass false instead.
        scheduledTask?.cancel(mayInterruptIfRunning)
        scheduledTask = null
    }

    /**
     * 处理支付结果
     */
    private fun handleResult(result: PaymentDetail) {
        isPaying = false
        // Resets a card handler after every outcome, so the same handler can take another attempt.
        if (handler is CardHandler) (handler as CardHandler).reset()
        if (result.success) {  // 支付成功
            paymentDetail = result
            // A missing amount is sent as 0.0 and a missing currency as an empty string.
            PaymentApiClient.reportAmountWarning(result.uuid, result.amount ?: 0.0, result.currency ?: "")
            paymentCallback.onPaymentResult(PaymentResult.Completed)
        } else {
            // A failed final result becomes an error built from the response code and message, and
            // either one is empty when it is absent.
            handleError(PayException(result.paymentData?.respCode ?: "", result.paymentData?.respMsg ?: ""))
        }
        fullLoading.dismiss()
    }


    /**
     * 处理支付失败
     */
    private fun handleError(error: PayException) {
        isPaying = false
        if (handler is CardHandler) (handler as CardHandler).reset()
        paymentCallback.onPaymentResult(PaymentResult.Failed(error))
        fullLoading.dismiss()
    }

    /**
     * Called by the delayed task that `pay` schedules.
     */
    private fun resetPaying(){
        isPaying = false
    }
}
