package com.mellador.payment.sdk.view

import android.content.Context
import com.mellador.payment.sdk.WonderPayment

/**
 * Error prompt with a title and a message: AlertInfoDialog without an icon, its title in the
 * error colour.
 */
object AlertErrorInfoDialog {
    fun show(context: Context, title: String, content: String): AlertInfoDialog =
        AlertInfoDialog(context, null, title, content, WonderPayment.uiConfig.errorColor).apply { show() }
}
