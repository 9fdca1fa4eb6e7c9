/*
 * Lets the payment page drive the card list through setters and listeners without knowing its view
 * class; CardListView and CardListSelectView implement it.
 */
package com.mellador.payment.sdk.view

import android.view.View
import com.mellador.payment.sdk.model.CardType
import com.mellador.payment.sdk.model.PaymentTokenModel

/**
 * The saved-card list as the payment page uses it, whichever style shows it.
 */
interface CardListContract {
    fun getView(): View
    fun setAddListener(listener: () -> Unit)
    fun setButtonText(text: String?)
    fun setCardType(cardTypes: List<CardType>)
    fun setConfirmListener(listener: (PaymentTokenModel) -> Unit)
    fun setData(cardList: List<PaymentTokenModel>)
    fun setSelectListener(listener: (PaymentTokenModel) -> Unit)
    fun setSelectedCard(cardModel: PaymentTokenModel?)
    fun insertCard(index: Int, cardModel: PaymentTokenModel)
    /**
     * Cards are removed by their token string but inserted at a list index.
     */
    fun removeCard(token: String)
}
