package com.mellador.payment.sdk.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import com.mellador.payment.sdk.R

/**
 * Spinner over a dimmed full screen, shown while a payment is processed or polled; the user
 * can't close it.
 */
class LoadingFullDialog(context: Context) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
        window?.setBackgroundDrawable(ColorDrawable(0x66000000))
        setCancelable(false)
    }
}
