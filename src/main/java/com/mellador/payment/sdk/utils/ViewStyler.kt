package com.mellador.payment.sdk.utils

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mellador.payment.sdk.WonderPayment

/**
 * Applies the host's UIConfig colours and corner radius.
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

    fun styleTopBar(view: View) = paint(view, ui.secondaryBackground)

    fun stylePrimary(view: View) = paint(view, ui.primaryButtonBackground, text = ui.primaryButtonColor)

    // Secondary buttons and list rows.
    fun styleSecondary(view: View) = paint(view, ui.secondaryButtonBackground, ui.borderColor, ui.secondaryButtonColor)

    fun styleDanger(view: View) = paint(view, ui.errorColor, text = ui.primaryButtonColor)

    // Input fields, or the box around one; the error state adds an error-coloured border.
    fun styleInput(view: View) = paint(view, ui.textFieldBackground, text = ui.primaryTextColor)
    fun setErrorState(view: View) = paint(view, ui.textFieldBackground, ui.errorColor, ui.primaryTextColor)
}
