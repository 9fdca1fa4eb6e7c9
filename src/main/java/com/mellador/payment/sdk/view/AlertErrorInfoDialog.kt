package com.mellador.payment.sdk.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.utils.ViewStyler

/**
 * Error prompt with a title, a message and one button that closes it.
 */
class AlertErrorInfoDialog(context: Context, private val title: String, private val content: String) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alert_error_info)
        window?.setBackgroundDrawableResource(R.color.transparent)
        ViewStyler.styleDialogRoot(findViewById(R.id.ll_root))
        findViewById<TextView>(R.id.tv_title).apply {
            text = title
            setTextColor(WonderPayment.uiConfig.errorColor)
        }
        findViewById<TextView>(R.id.tv_msg).apply {
            text = content
            setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        }
        val btConfirm = findViewById<Button>(R.id.bt_confirm)
        ViewStyler.stylePrimary(btConfirm)
        btConfirm.setOnClickListener { dismiss() }
    }

    companion object {
        fun show(context: Context, title: String, content: String): AlertErrorInfoDialog {
            val dialog = AlertErrorInfoDialog(context, title, content)
            dialog.show()
            return dialog
        }
    }
}
