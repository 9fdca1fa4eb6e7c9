package com.mellador.payment.sdk.view

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import com.mellador.payment.sdk.R

/**
 * The saved-card list of the confirm style and of preview: a tap only reports the card (with
 * showArrow the rows show arrows), and the page's bottom button pays, so the list's own pay button
 * stays hidden and the bottom button shows its text.
 */
class CardListSelectView private constructor(private val list: CardListView) : CardListContract by list {

    constructor(context: Context, showArrow: Boolean = false) : this(CardListView(context, showArrow))

    override fun setButtonText(text: String?) {
        list.setButtonText(null)
        (list.context as Activity).findViewById<View>(R.id.fl_bottom).findViewById<TextView>(R.id.tv_pay).text = text
    }
}
