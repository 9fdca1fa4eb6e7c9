package com.mellador.payment.sdk.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.mellador.payment.sdk.utils.ViewStyler

/**
 * Rewrites the field's text into its form after each edit, cursor at the end. The rewrite edits
 * again, but then the text is already in form, which ends it.
 */
internal abstract class FormatWatcher(private val editText: EditText) : TextWatcher {
    abstract fun format(text: String): String

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        val formatted = format(s.toString())
        if (formatted != s.toString()) {
            editText.setText(formatted)
            editText.setSelection(editText.text.length)
        }
    }
}

// The card number in groups of four: "4242424242" gives "4242 4242 42".
internal class CardNumberWatcher(editText: EditText) : FormatWatcher(editText) {
    override fun format(text: String) = text.replace(" ", "").chunked(4).joinToString(" ")
}

// The expiry as MM/YY: "1227" gives "12/27"; the slash goes with the month's digits when deleted.
internal class ExpiryDateWatcher(editText: EditText) : FormatWatcher(editText) {
    override fun format(text: String): String {
        val digits = text.replace("/", "")
        return if (digits.length > 2) digits.substring(0, 2) + "/" + digits.substring(2) else digits
    }
}

// An edited field, the cleared form included, loses its error look.
internal class InputChangeWatcher(private val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        ViewStyler.styleInput(editText)
    }
}
