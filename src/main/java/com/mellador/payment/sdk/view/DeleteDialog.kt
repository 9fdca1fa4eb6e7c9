/*
 * Shows a dialog that asks before a delete and reports the choice through clickFun: true for
 * delete, false for back. showDialog builds and shows the dialog in one step, and onCreate sets up
 * the views when the dialog is first shown. Each button dismisses the dialog before calling
 * clickFun.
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

class DeleteDialog(context: Context, val clickFun: (Boolean) -> Unit) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_delete)
        // A transparent window means only the styled root's own background is seen.
        window?.setBackgroundDrawableResource(R.color.transparent)
        val btBack = findViewById<Button>(R.id.bt_back)
        val btDelete = findViewById<Button>(R.id.bt_delete)
        val llRoot = findViewById<View>(R.id.ll_root)
        ViewStyler.styleRoot(llRoot)
        findViewById<TextView>(R.id.tv_title).setTextColor(
            WonderPayment.uiConfig.primaryTextColor
        )
        findViewById<TextView>(R.id.tv_msg).setTextColor(
            WonderPayment.uiConfig.secondaryTextColor
        )
        // Unlike ConfirmDialog, back takes the primary style here and the destructive action takes
        // the danger style.
        ViewStyler.stylePrimary(btBack)
        ViewStyler.styleDanger(btDelete)
        btBack.setOnClickListener(this::onBackClicked)
        // Closing the dialog any other way, such as with the back key, reaches neither handler, so
        // clickFun is not called.
        btDelete.setOnClickListener(this::onDeleteClicked)
    }

    private fun onBackClicked(v: View) {
        dismiss()
        clickFun.invoke(false)
    }

    private fun onDeleteClicked(v: View) {
        dismiss()
        clickFun.invoke(true)
    }

    companion object {

        fun showDialog(context: Context, clickFun: (Boolean) -> Unit): DeleteDialog {
            val deleteDialog = DeleteDialog(context, clickFun)
            deleteDialog.show()
            return deleteDialog
        }
    }
}
