package com.mellador.payment.sdk.view

import android.content.Context
import com.mellador.payment.sdk.R

/**
 * The notice for a failed request: "unable to process" over the error's text.
 */
object AlertErrorDialog {
    fun show(context: Context, message: String): AlertInfoDialog =
        AlertInfoDialog.show(context, 0, context.getString(R.string.unable_process), message)
}
