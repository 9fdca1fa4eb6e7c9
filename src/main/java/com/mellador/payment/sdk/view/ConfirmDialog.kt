/*
 * Shows a two-button confirmation dialog styled with the shared UI colours and reports the choice
 * through clickFun: true for confirm, false for back. showDialog builds and shows the dialog in
 * one step. The views are set up in onCreate, which Dialog runs when the dialog is first shown.
 * Each button dismisses the dialog before calling clickFun.
 */
package com.mellador.payment.sdk.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.utils.ViewStyler

class ConfirmDialog(context: Context, val clickFun: (Boolean) -> Unit) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)
        // A transparent window means only the styled root's own background is seen.
        window?.setBackgroundDrawableResource(R.color.transparent)
        val btConfirm = findViewById<Button>(R.id.bt_confirm)
        val btBack = findViewById<Button>(R.id.bt_back)
        val llRoot = findViewById<View>(R.id.ll_root)
        ViewStyler.styleRoot(llRoot)
        findViewById<TextView>(R.id.tv_title).setTextColor(
            WonderPayment.uiConfig.primaryTextColor
        )
        findViewById<TextView>(R.id.tv_msg).setTextColor(
            WonderPayment.uiConfig.secondaryTextColor
        )
        ViewStyler.stylePrimary(btConfirm)
        ViewStyler.styleSecondary(btBack)
        // Closing the dialog any other way, such as with the back key, reaches neither handler, so
        // clickFun is not called.
        btConfirm.setOnClickListener(this::onConfirmClicked)
        btBack.setOnClickListener(this::onCancelClicked)
    }

    private fun onConfirmClicked(v: View) {
        dismiss()
        clickFun.invoke(true)
    }

    private fun onCancelClicked(v: View) {
        dismiss()
        clickFun.invoke(false)
    }

    companion object {

        fun showDialog(context: Context, clickFun: (Boolean) -> Unit): ConfirmDialog {
            val confirmDialog = ConfirmDialog(context, clickFun)
            confirmDialog.show()
            return confirmDialog
        }
    }
}
