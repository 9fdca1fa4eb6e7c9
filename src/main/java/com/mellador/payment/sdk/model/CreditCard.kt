/*
 * Holds card details that Gson maps to and from snake_case JSON keys, and Serializable lets
 * instances pass through Java serialization.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only cardType may be null; every other field is declared non-null.
 */
data class CreditCard(
    @SerializedName("number") val number: String,
    @SerializedName("exp_month") val expMonth: String,
    @SerializedName("exp_year") val expYear: String,
    @SerializedName("holder_name") val holderName: String,
    @SerializedName("brand") val brand: String,
    @SerializedName("card_type") val cardType: String?
) : Serializable
