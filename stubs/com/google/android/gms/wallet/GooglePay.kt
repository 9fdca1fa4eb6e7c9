// Stand-in for the Google Pay API (com.google.android.gms.wallet, no registry serves it), with
// only the members GooglePayHandler calls: no sheet opens, loadPaymentData keeps the request's JSON
// and resolveTask the task it was given. The sheet's answer is an activity result a test hands in itself (RESULT_OK with the
// PaymentData JSON under EXTRA_PAYMENT_DATA); none comes, so nothing is paid unless a test says so.
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
}

object Wallet {
    class WalletOptions(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_TEST
            fun setEnvironment(environment: Int) = apply { this.environment = environment }
            fun build() = WalletOptions(environment)
        }
    }

    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions) = PaymentsClient()
}

class PaymentsClient {
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> {
        AutoResolveHelper.lastRequest = request.json
        return TaskCompletionSource<PaymentData>().task
    }
}

class PaymentDataRequest(val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}

class PaymentData(private val json: String) {
    fun toJson() = json

    companion object {
        const val EXTRA_PAYMENT_DATA = "paymentData"

        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? = intent.getStringExtra(EXTRA_PAYMENT_DATA)?.let { PaymentData(it) }
    }
}

object AutoResolveHelper {
    var lastRequest: String? = null
    var lastTask: Task<*>? = null

    @JvmStatic
    fun <T> resolveTask(task: Task<T>, activity: Activity, requestCode: Int) {
        lastTask = task
    }
}
