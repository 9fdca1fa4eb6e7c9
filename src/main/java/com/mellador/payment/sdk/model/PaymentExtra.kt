/*
 * Holds card details that Gson reads from JSON through snake_case keys; every field is nullable,
 * so a missing key becomes null.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

data class PaymentExtra constructor(@SerializedName("holder_name") val holderName: String?, @SerializedName("last_4_digits") val last4Digits: String?, @SerializedName("first_6_digits") val first6Digits: String?, @SerializedName("credit_card_type") val creditCardType: String?, @SerializedName("number") val number: String?) {
}
