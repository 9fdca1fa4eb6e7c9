/*
 * Maps a saved payment token's JSON into a serializable value, with Gson matching each snake_case
 * key to a property.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The JSON key "default" maps to isDefault; verifyUrl, internalCardType, creditCard and
 * tokenization are nullable, and the other fields are not.
 */
data class PaymentTokenModel(@SerializedName("token_type") val tokenType: String, @SerializedName("token") val token: String, @SerializedName("state") val state: String, @SerializedName("verify_url") val verifyUrl: String?, @SerializedName("verify_uuid") val verifyUuid: String, @SerializedName("default") val isDefault: Boolean, @SerializedName("internal_card_type") val internalCardType: String?, @SerializedName("credit_card") val creditCard: CreditCard?, @SerializedName("tokenization") val tokenization: Tokenization?) : Serializable
