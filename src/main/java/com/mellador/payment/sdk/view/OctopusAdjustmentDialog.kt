/*
 * A bottom sheet that shows an amount next to its adjusted value, highlights both, and reports
 * whether the user accepted. Launcher.create builds and shows it. onCreate inflates the layout,
 * sizes the window, registers listeners and binds the views. Every dismissal, whether by confirm,
 * cancel, close or any other way, runs onDismiss, which passes the confirmed flag to clickFun.
 */
package com.mellador.payment.sdk.view

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.utils.AmountFormatter
import com.mellador.payment.sdk.utils.ViewStyler

internal class OctopusAdjustmentDialog(
    context: Context,
    private val amount: Double,
    private val currency: String,
    private val clickFun: (Boolean) -> Unit
) : BottomSheetDialog(context, R.style.FullScreenDialogTheme) {

    /**
     * Reset to false each time the sheet is shown and set to true only by confirm, so clickFun
     * receives true only after a confirm.
     */
    private var confirmed = false

    companion object Launcher {
        fun create(context: Context, amount: Double, currency:String,clickFun: (Boolean)->Unit): OctopusAdjustmentDialog{
            val dialog = OctopusAdjustmentDialog(context, amount, currency,clickFun)
            dialog.show()
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_octopus_amount_adjustment)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Registered before the dialog appears, so even the first show resets the flag and expands
        // the sheet.
        setOnShowListener(::onShow)
        setOnDismissListener(::onDismiss)
        bindViews()
    }

    private fun onShow(di: DialogInterface) {
        confirmed = false
        (di as BottomSheetDialog).findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.let {
            BottomSheetBehavior.from(it).apply {
                // Because the collapsed state is skipped, the sheet opens fully expanded and is
                // dismissed when dragged down instead of stopping half open.
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    private fun onDismiss(di: DialogInterface) {
        clickFun.invoke(confirmed)
    }

    private fun onConfirmClick(view: View) {
        // Must be set before dismiss, because onDismiss reads it to report the result.
        confirmed = true
        dismiss()
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun bindViews() {
        val closeBtn = findViewById<ImageButton>(R.id.ib_close)
        val confirmBtn = findViewById<Button>(R.id.bt_confirm)
        val cancelBtn = findViewById<Button>(R.id.bt_back)
        val descTv = findViewById<TextView>(R.id.tv_desc)
        val titleTv = findViewById<TextView>(R.id.tv_title)
        val rootLayout = findViewById<View>(R.id.rl_root)

        // These lookups use !!, so the layout must contain rl_root, bt_confirm and bt_back or a
        // NullPointerException is thrown. The other views are optional.
        ViewStyler.styleRoot(rootLayout!!)
        ViewStyler.stylePrimary(confirmBtn!!)
        ViewStyler.styleSecondary(cancelBtn!!)
        titleTv?.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        descTv?.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        closeBtn?.setColorFilter(WonderPayment.uiConfig.primaryTextColor)

        closeBtn?.setOnClickListener(::onCloseClick)
        confirmBtn.setOnClickListener(::onConfirmClick)
        cancelBtn.setOnClickListener(::onCancelClick)

        val template = context.resources.getString(R.string.payment_amount_adjustment_desc)
        // The currency is added with no separator. The same strings are then searched for in the
        // final text to place the color spans.
        val formatAmount = AmountFormatter.format(amount)+currency
        val adjustedAmount = AmountFormatter.format(AmountFormatter.adjust(amount))+currency
        // The template gets the original amount as its first argument and the adjusted amount as
        // its second.
        val descText = String.format(template, formatAmount, adjustedAmount)
        val successColor = WonderPayment.uiConfig.successColor
        val spannedText = SpannableString(descText).apply {
            var index = descText.indexOf(formatAmount)
            setSpan(
                ForegroundColorSpan(successColor),
                index, index + formatAmount.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // lastIndexOf is used so that, when both amounts format to the same text, the second
            // span covers the later occurrence and not the first.
            index = descText.lastIndexOf(adjustedAmount)
            setSpan(
                ForegroundColorSpan(successColor),
                index, index + adjustedAmount.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        descTv?.text = spannedText
    }
}
