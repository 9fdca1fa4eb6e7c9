/*
 * Builds its views in onCreate from the constructor values, with colours from
 * WonderPayment.uiConfig and shapes from ViewStyler.
 */
package com.mellador.payment.sdk.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.utils.ViewStyler

/**
 * One-button notice with an optional icon, a title and a message; the button only closes it.
 * AlertErrorInfoDialog shows it without an icon and with the title in the error colour.
 */
class AlertInfoDialog(
    context: Context,
    private val icon: Int?,
    private val title: String,
    private val message: String,
    private val titleColor: Int = WonderPayment.uiConfig.primaryTextColor
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alert_info)
        // The window is transparent, so only ll_root's rounded background, which styleRoot gives
        // it, is visible.
        window?.setBackgroundDrawableResource(R.color.transparent)
        ViewStyler.styleRoot(findViewById(R.id.ll_root))
        findViewById<ImageView>(R.id.iv_icon).apply {
            // A null icon sets the image view to GONE, so the title and message close up over its
            // space.
            if (icon != null) setImageResource(icon) else visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_title).apply {
            text = title
            // The default titleColor is read from uiConfig when the dialog is constructed, not
            // when it is shown.
            setTextColor(titleColor)
        }
        findViewById<TextView>(R.id.tv_msg).apply {
            text = message
            setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        }
        val btConfirm = findViewById<Button>(R.id.bt_confirm)
        ViewStyler.stylePrimary(btConfirm)
        btConfirm.setOnClickListener { dismiss() }
    }

    companion object {
        /**
         * Always uses the default title colour; the dialog is already showing when it is returned,
         * so the caller can keep it and dismiss it.
         */
        fun show(context: Context, icon: Int?, title: String, message: String): AlertInfoDialog {
            val dialog = AlertInfoDialog(context, icon, title, message)
            dialog.show()
            return dialog
        }
    }
}
