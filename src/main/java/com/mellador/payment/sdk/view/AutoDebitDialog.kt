/*
 * A bottom sheet asks the user whether to turn on password-less payment for one pay type or to pay
 * the amount directly, and reports the choice to clickFun as true or false. The companion's show
 * builds and shows a dialog and keeps it in a static slot, which dismissCurrent empties and the
 * dismiss listener clears only while it still holds that same dialog. onCreate sizes the window,
 * installs the show and dismiss listeners and then calls bindViews. bindViews styles the views
 * from WonderPayment.uiConfig and fills each text by putting the pay type's label into its "%s"
 * slot.
 */
package com.mellador.payment.sdk.view

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.utils.AmountFormatter
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.utils.ViewStyler

/**
 * Neither choice button dismisses the sheet; clickFun receives true from the enable button and
 * false from the direct-pay button, and closing the sheet is left to the close button,
 * dismissCurrent or the caller.
 */
class AutoDebitDialog(
  context: Context,
  private val amount: Double,
  private val currency: String,
  private val payType: PayType,
  private val clickFun: (Boolean) -> Unit
) : BottomSheetDialog(context, R.style.FullScreenDialogTheme) {

    companion object {
        /**
         * Holds only the most recently shown dialog; calling show again replaces it without
         * dismissing the earlier one.
         */
        private var instance: AutoDebitDialog? = null

        fun show(
          context: Context,
          amount: Double,
          currency: String,
          payType: PayType,
          clickFun: (Boolean) -> Unit
        ): AutoDebitDialog {
            val dialog = AutoDebitDialog(context, amount, currency, payType, clickFun)
            dialog.show()
            instance = dialog
            return dialog
        }

        fun dismissCurrent() {
            instance?.dismiss()
            instance = null
        }

        private fun clearInstance(dialog: DialogInterface) {
            // The identity check stops an older dialog, when it is dismissed, from clearing a
            // newer dialog that show has since stored.
            if (instance === dialog) instance = null
        }

        private fun expandSheet(dialog: DialogInterface) {
            // The sheet container is looked up only once the dialog is showing, so this runs from
            // the show listener; if it is missing, the sheet keeps its default state.
            val bottomSheet = (dialog as BottomSheetDialog)
              .findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet == null) {
                return
            }
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // With skipCollapsed the sheet never rests at the collapsed height: it opens fully
            // expanded and goes straight to hidden when dragged down.
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        private fun dismissOnClick(dialog: AutoDebitDialog, v: View) {
            dialog.dismiss()
        }

        private fun onConfirmClick(dialog: AutoDebitDialog, v: View) {
            dialog.clickFun.invoke(true)
        }

        private fun onPayDirectlyClick(dialog: AutoDebitDialog, v: View) {
            dialog.clickFun.invoke(false)
        }

        private fun applyIconToButton(dialog: AutoDebitDialog, button: Button) {
            // A pay type with no entry in iconResIds leaves the button without an icon.
            CardIconProvider.iconResIds[dialog.payType.type]?.let { dialog.setButtonIcon(button, it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_auto_debit)

        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The window itself draws nothing, so only the layout's own background is visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setOnShowListener { expandSheet(it) }
        setOnDismissListener { clearInstance(it) }

        bindViews()
    }

    private fun bindViews() {
        val closeBtn = findViewById<ImageButton>(R.id.ib_close)
        val mBtEnable = findViewById<Button>(R.id.bt_enable)
        val mBtDirect = findViewById<Button>(R.id.bt_directly)
        val mTvDesc = findViewById<TextView>(R.id.tv_desc)
        val mTvTitle = findViewById<TextView>(R.id.tv_title)
        val mRlRoot = findViewById<View>(R.id.rl_root)

        // These three views are required, and a missing id throws here; title, description and
        // close button are optional and are only skipped when absent.
        ViewStyler.styleRoot(mRlRoot!!)
        ViewStyler.stylePrimary(mBtEnable!!)
        ViewStyler.styleSecondary(mBtDirect!!)

        mTvTitle?.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        mTvDesc?.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        closeBtn?.setColorFilter(WonderPayment.uiConfig.primaryTextColor)

        closeBtn?.setOnClickListener { dismissOnClick(this, it) }

        mBtEnable.setOnClickListener { onConfirmClick(this, it) }
        mBtDirect.setOnClickListener { onPayDirectlyClick(this, it) }

        val price = AmountFormatter.format(amount, currency)

        val typeName =
            CardIconProvider.labelResIds.get(this.payType.type)?.let { context.resources.getString(it) }

        // With no label for the pay type, "%s" becomes an empty string and the rest of the text is
        // kept.
        mTvTitle?.text = context.resources.getString(R.string.enable_no_password_payment)
          .replace("%s", typeName ?: "")
        mTvDesc?.text = context.resources.getString(R.string.enable_no_password_payment_desc)
          .replace("%s", typeName ?: "")
        mBtEnable.text = context.resources.getString(R.string.password_less)
          .replace("%s", typeName ?: "")
        // The direct-pay label gets the formatted amount after a space, not a "%s" substitution.
        mBtDirect.text = context.resources.getString(R.string.directly_pay) + " " + price
        // The button must be measured before the icon can be positioned
        mBtDirect.post { applyIconToButton(this, mBtEnable) }
    }

    // Scales the icon to 24dp and offsets it so that icon and text are centred together
    private fun setButtonIcon(button: Button, drawableResId: Int) {
        val context = button.context

        val iconSize = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          24f,
          context.resources.displayMetrics
        ).toInt()

        val drawable = ContextCompat.getDrawable(context, drawableResId) ?: return

        val originalWidth = drawable.intrinsicWidth
        val originalHeight = drawable.intrinsicHeight

        // Keeps the aspect ratio: a 48x32 drawable with iconSize 72 (density 3) gives min(1.5,
        // 2.25) = 1.5, so the drawn size is 72x48.
        val scaleRatio = minOf(iconSize.toFloat() / originalWidth, iconSize.toFloat() / originalHeight)

        val textWidth = button.paint.measureText(button.text.toString())
        val padding = button.compoundDrawablePadding
        // Example: measuredWidth 600, textWidth 200, iconSize 72 and padding 16 give (600 - 200 -
        // 72 - 16) / 2 = 156 px from the left edge. Before the button is measured, measuredWidth
        // is 0 and this comes out negative.
        val startPadding = ((button.measuredWidth - textWidth - iconSize - padding) / 2).toInt()

        // The offset goes into the drawable bounds rather than the button padding, so the text
        // itself stays where it is.
        drawable.setBounds(
          startPadding,
          0,
          (originalWidth * scaleRatio).toInt() + startPadding,
          (originalHeight * scaleRatio).toInt()
        )

        button.setCompoundDrawables(drawable, null, null, null)
    }

}
