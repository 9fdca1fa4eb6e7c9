/*
 * Holds the acquirer and card fields of one payment, which Gson maps from snake_case JSON keys
 * through SerializedName, and sits in PaymentDetail under payment_data.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String with no default, so any key missing from the JSON comes
 * through as null.
 */
data class PaymentData(
    @SerializedName("acquirer_name") val acquirerName: String?,
    @SerializedName("acquirer_type") val acquirerType: String?,
    @SerializedName("brn") val brn: String?,
    @SerializedName("credit_card_type") val creditCardType: String?,
    @SerializedName("last_4_digits") val last4Digits: String?,
    @SerializedName("first_6_digits") val first6Digits: String?,
    @SerializedName("merchant_id") val merchantId: String?,
    @SerializedName("new_gateway_txn_id") val newGatewayTxnId: String?,
    @SerializedName("payment_method") val paymentMethod: String?,
    @SerializedName("rrn") val rrn: String?,
    @SerializedName("terminal_id") val terminalId: String?,
    @SerializedName("transaction_state") val transactionState: String?,
    @SerializedName("resp_code") val respCode: String?,
    @SerializedName("resp_msg") val respMsg: String?
)
