/*
 * Resolves the final state of a card token after 3DS verification. A token that is already
 * "success" is reported on the main thread, and "failed" throws to the caller. Any other state
 * starts a repeating poll of PaymentApiClient.checkPaymentToken, which reports the first final
 * result or error through the callback and then stops itself. The single pendingTask field is
 * cancelled before a new poll starts, so only one poll runs at a time.
 */
package com.mellador.payment.sdk.utils

import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.model.TokenAddCallback
import com.mellador.payment.sdk.services.PaymentApiClient
import java.util.concurrent.ScheduledFuture

object TokenVerifier {
    /**
     * The handle of the running poll, or null when none is running; verify, pollVerification and
     * cancel all read or clear it.
     */
    private var pendingTask: ScheduledFuture<*>? = null

    fun verify(card: PaymentTokenModel, callback: TokenAddCallback) {
        when (card.state) {
            "success" -> {
                DelayedExecutor.runOnMainThread {
                    notifySuccess(callback, card)
                }
            }
            "failed" -> {
                // This throws to the caller of verify at once and is not passed through the
                // callback.
                throw PayException("", "3ds verify failed")
            }
            else -> {
                // Stops any previous poll, with interrupt, before its handle is overwritten.
                cancel()

                // The check repeats every second until a final state cancels it.
                pendingTask = DelayedExecutor.scheduleRepeating(1L) {
                    pollVerification(card, callback)
                }
            }
        }
    }

    // 查询3ds验证结果并返回 卡token信息
    private fun pollVerification(card: PaymentTokenModel, callback: TokenAddCallback) {
        try {
            // A state that is neither "success" nor "failed" returns without cancelling, so the
            // next tick checks again.
            val result = PaymentApiClient.checkPaymentToken(card.verifyUuid, card.token)
            if (result.state == "success") {
                DelayedExecutor.runOnMainThread {
                    deliverSuccess(callback, result)
                }
                // Passes false because this runs inside the task itself; true would interrupt the
                // thread running this very call.
                cancel(false)
            } else if (result.state == "failed") {
                // Thrown so that it reaches the PayException branch below and shares its reporting
                // and cancelling.
                throw PayException("", "3ds verify failed")
            }
        } catch (e: PayException) {
            DelayedExecutor.runOnMainThread {
                notifyPayError(callback, e)
            }
            cancel(false)
        } catch (e: Exception) {
            e.printStackTrace()
            DelayedExecutor.runOnMainThread {
                notifyFailure(callback, e)
            }
            cancel(false)
        }
    }

    fun cancel(isInterrupt: Boolean = true) {
        pendingTask?.cancel(isInterrupt)
        pendingTask = null
    }

    private fun notifySuccess(callback: TokenAddCallback, bindResult: PaymentTokenModel) {
        callback.onResult(bindResult, null)
    }

    private fun notifyPayError(callback: TokenAddCallback, error: PayException) {
        callback.onResult(null, error)
    }

    private fun notifyFailure(callback: TokenAddCallback, exception: Exception) {
        // An exception with no message is reported as PayException("", "Unknown Error").
        val message = exception.message ?: "Unknown Error"
        callback.onResult(null, PayException("", message))
    }

    private fun deliverSuccess(callback: TokenAddCallback, detail: PaymentTokenModel) {
        callback.onResult(detail, null)
    }
}
