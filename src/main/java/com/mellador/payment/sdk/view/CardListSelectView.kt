package com.mellador.payment.sdk.view

import android.content.Context

/**
 * The saved-card list of the confirm style and of preview: a tap only reports the card (with
 * showArrow the rows show arrows), and the page's bottom button pays, so the list's own pay button
 * stays hidden.
 */
class CardListSelectView private constructor(private val list: CardListView) : CardListContract by list {

    constructor(context: Context, showArrow: Boolean = false) : this(CardListView(context, showArrow))

    override fun setButtonText(text: String?) {
        list.setButtonText(null)
    }
}
