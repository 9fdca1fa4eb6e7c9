package com.mellador.payment.sdk.utils

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mellador.payment.sdk.WonderPayment

/**
 * Applies the host's UIConfig colours and corner radius. Callers use several names for each of a
 * few styles; each style has one body and the other names delegate to it.
 */
object ViewStyler {
    private val ui get() = WonderPayment.uiConfig

    // A rounded GradientDrawable background (borderRadius in dp), an optional 1 dp border, and the
    // text colour when the view shows text.
    private fun paint(view: View, fill: Int, border: Int? = null, text: Int? = null) {
        val density = view.resources.displayMetrics.density
        view.background = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = ui.borderRadius * density
            border?.let { setStroke(density.toInt().coerceAtLeast(1), it) }
        }
        if (text != null && view is TextView) view.setTextColor(text)
        if (view is EditText) view.setHintTextColor(ui.secondaryTextColor)
    }

    // Panels: pages, dialogs, cards.
    fun styleRoot(view: View) = paint(view, ui.background)
    fun styleDialogRoot(view: View) = styleRoot(view)
    fun applyRootStyle(view: View) = styleRoot(view)
    fun style(view: View) = styleRoot(view)
    fun styleContainer(view: View) = styleRoot(view)
    // The error banner's panel. It stays out of sight only while detached: showResult attaches it
    // to the banner area, so it must not be made invisible here.
    fun hide(view: View) = styleRoot(view)

    fun styleTopBar(view: View) = paint(view, ui.secondaryBackground)

    fun stylePrimary(view: View) = paint(view, ui.primaryButtonBackground, text = ui.primaryButtonColor)
    fun stylePrimaryButton(view: View) = stylePrimary(view)
    fun applyPrimaryButtonStyle(view: View) = stylePrimary(view)
    fun styleEnableButton(view: View) = stylePrimary(view)
    fun stylePayButton(view: View) = stylePrimary(view)
    fun styleButton(view: View) = stylePrimary(view)
    fun enable(view: View) = stylePrimary(view)

    // Secondary buttons and list rows.
    fun styleSecondary(view: View) = paint(view, ui.secondaryButtonBackground, ui.borderColor, ui.secondaryButtonColor)
    fun styleSecondaryButton(view: View) = styleSecondary(view)
    fun applySecondaryButtonStyle(view: View) = styleSecondary(view)
    fun styleUnbindButton(view: View) = styleSecondary(view)
    fun applyStyle(view: View) = styleSecondary(view)

    fun styleDanger(view: View) = paint(view, ui.errorColor, text = ui.primaryButtonColor)

    // Input fields, or the box around one; the error state adds an error-coloured border.
    fun styleInput(view: View) = paint(view, ui.textFieldBackground, text = ui.primaryTextColor)
    fun styleEditText(view: View) = styleInput(view)
    fun setNormalState(view: View) = styleInput(view)
    fun setErrorState(view: View) = paint(view, ui.textFieldBackground, ui.errorColor, ui.primaryTextColor)
}
