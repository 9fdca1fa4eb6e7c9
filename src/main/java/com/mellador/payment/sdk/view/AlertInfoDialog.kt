package com.mellador.payment.sdk.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.utils.ViewStyler

/**
 * One-button notice with an icon, a title and a message; the button only closes it.
 */
class AlertInfoDialog(
    context: Context,
    private val icon: Int,
    private val title: String,
    private val message: String
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alert_info)
        window?.setBackgroundDrawableResource(R.color.transparent)
        ViewStyler.styleDialogRoot(findViewById(R.id.ll_root))
        findViewById<ImageView>(R.id.iv_icon).setImageResource(icon)
        findViewById<TextView>(R.id.tv_title).apply {
            text = title
            setTextColor(WonderPayment.uiConfig.primaryTextColor)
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
        fun show(context: Context, icon: Int, title: String, message: String): AlertInfoDialog {
            val dialog = AlertInfoDialog(context, icon, title, message)
            dialog.show()
            return dialog
        }
    }
}
