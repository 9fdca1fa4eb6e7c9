package com.mellador.payment.sdk.view

import android.content.Context
import com.mellador.payment.sdk.R

/**
 * The error prompt of a failed request: "unable to process" over the error's text.
 */
object AlertErrorDialog {
    fun show(context: Context, message: String): AlertInfoDialog =
        AlertErrorInfoDialog.show(context, context.getString(R.string.unable_process), message)
}
