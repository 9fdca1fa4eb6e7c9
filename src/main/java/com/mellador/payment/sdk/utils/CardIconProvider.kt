/*
 * Lists the PayType and CardType values and maps each type string to a string-resource label and a
 * mipmap icon. Both maps hold the same keys, so a type that has a label also has an icon. A type
 * string that is not listed gives null from either map. The sales, pre-authorisation and
 * auto-debit lists are fixed subsets of PayType, and their accessors return them as they are.
 */
package com.mellador.payment.sdk.utils

import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.model.CardType
import com.mellador.payment.sdk.model.PayType

/**
 * The payment methods and card brands the SDK knows, in display order, with a label and an icon
 * for each type string.
 */
object CardIconProvider {
    /**
     * Every CardType, in enum declaration order.
     */
    val cardTypes: List<CardType> = CardType.entries

    /**
     * Eight methods; CREDIT_CARD is not among them.
     */
    private val salesTypes = listOf(
        PayType.GOOGLE_PAY, PayType.ALIPAY_HK, PayType.ALIPAY, PayType.WECHAT,
        PayType.UNIONPAY_WALLET, PayType.OCTOPUS, PayType.FPS, PayType.PAYME
    )
    // Google Pay charges a card, so it can pre-authorise; no wallet can.
    private val preAuthTypes = listOf(PayType.GOOGLE_PAY)
    /**
     * Only the two Alipay types.
     */
    private val autoDebitTypes = listOf(PayType.ALIPAY_HK, PayType.ALIPAY)

    // Keyed by PayType.type, CardType.type and the gateway's acquirer type, which uses the same names.
    val labelResIds: Map<String, Int> = mapOf(
        PayType.CREDIT_CARD.type to R.string.pay_type_credit_card,
        PayType.ALIPAY.type to R.string.pay_type_alipay,
        PayType.ALIPAY_HK.type to R.string.pay_type_alipay_hk,
        PayType.UNIONPAY_WALLET.type to R.string.pay_type_unionpay_wallet,
        PayType.WECHAT.type to R.string.pay_type_wechat,
        PayType.GOOGLE_PAY.type to R.string.pay_type_google_pay,
        PayType.OCTOPUS.type to R.string.pay_type_octopus,
        PayType.FPS.type to R.string.pay_type_fps,
        PayType.PAYME.type to R.string.pay_type_payme,
        CardType.VISA.type to R.string.card_brand_visa,
        CardType.MASTERCARD.type to R.string.card_brand_mastercard,
        CardType.AMEX.type to R.string.card_brand_amex,
        CardType.UNIONPAY.type to R.string.card_brand_unionpay,
        CardType.JCB.type to R.string.card_brand_jcb,
        CardType.DISCOVER.type to R.string.card_brand_discover,
        CardType.DINERS.type to R.string.card_brand_diners,
    )
    /**
     * Holds the same sixteen keys as labelResIds: nine pay types and seven card brands.
     */
    val iconResIds: Map<String, Int> = mapOf(
        PayType.CREDIT_CARD.type to R.mipmap.ic_pay_credit_card,
        PayType.ALIPAY.type to R.mipmap.ic_pay_alipay,
        PayType.ALIPAY_HK.type to R.mipmap.ic_pay_alipay_hk,
        PayType.UNIONPAY_WALLET.type to R.mipmap.ic_pay_unionpay_wallet,
        PayType.WECHAT.type to R.mipmap.ic_pay_wechat,
        PayType.GOOGLE_PAY.type to R.mipmap.ic_pay_google_pay,
        PayType.OCTOPUS.type to R.mipmap.ic_pay_octopus,
        PayType.FPS.type to R.mipmap.ic_pay_fps,
        PayType.PAYME.type to R.mipmap.ic_pay_payme,
        CardType.VISA.type to R.mipmap.ic_brand_visa,
        CardType.MASTERCARD.type to R.mipmap.ic_brand_mastercard,
        CardType.AMEX.type to R.mipmap.ic_brand_amex,
        CardType.UNIONPAY.type to R.mipmap.ic_brand_unionpay,
        CardType.JCB.type to R.mipmap.ic_brand_jcb,
        CardType.DISCOVER.type to R.mipmap.ic_brand_discover,
        CardType.DINERS.type to R.mipmap.ic_brand_diners,
    )

    /**
     * Every PayType in declaration order, CREDIT_CARD included, unlike the sales list.
     */
    fun types(): List<PayType> = PayType.entries
    /**
     * Each of these accessors returns the same fixed list instance on every call.
     */
    fun salesPayTypes() = salesTypes
    fun preAuthPayTypes() = preAuthTypes
    fun autoDebitPayTypes() = autoDebitTypes
}
