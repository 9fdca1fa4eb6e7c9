package com.mellador.payment.sdk.handler

import android.app.Activity
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.utils.AmountFormatter
import com.mellador.payment.sdk.view.OctopusAdjustmentDialog

/**
 * Pays through the Octopus app. When Octopus can't take the amount as it is, the user is asked
 * to accept the adjusted amount first; declining cancels.
 */
internal class OctopusHandler(activity: Activity) : WalletLinkHandler(activity, PayType.OCTOPUS.type) {

    override fun start(paymentIntent: PaymentIntent, args: Any?, callback: PaymentCallback2) {
        val adjusted = AmountFormatter.adjust(paymentIntent.amount)
        if (adjusted == paymentIntent.amount) {
            pay(paymentIntent, adjusted, false, callback)
            return
        }
        OctopusAdjustmentDialog.create(activity, paymentIntent.amount, paymentIntent.currency) { confirmed ->
            // Paying more than the order asks needs the gateway's consent to over-completion.
            if (confirmed) pay(paymentIntent, adjusted, adjusted > paymentIntent.amount, callback)
            else callback.onCanceled()
        }
    }
}
