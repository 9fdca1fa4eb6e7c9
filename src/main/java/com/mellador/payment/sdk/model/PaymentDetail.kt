/*
 * Describes one payment record read by Gson from snake_case JSON, nesting PaymentData,
 * PaymentExtra and ThreeDs under the payment_data, extra and 3ds keys.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * uuid, success and isPending lack defaults, so there is no no-arg constructor and Gson leaves
 * absent keys null or false instead of using these defaults; referenceNumber and subtotal stay
 * settable afterwards.
 */
data class PaymentDetail(
    @SerializedName("uuid") val uuid: String,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("success") val success: Boolean,
    @SerializedName("is_pending") val isPending: Boolean,
    @SerializedName("captured") val captured: Boolean? = null,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("amount") val amount: Double? = null,
    @SerializedName("extra") val extra: PaymentExtra? = null,
    @SerializedName("acquirer_response_body") val acquirerResponseBody: String? = null,
    @SerializedName("payment_data") val paymentData: PaymentData? = null,
    @SerializedName("3ds") val threeDs: ThreeDs? = null,
    @SerializedName("reference_number") var referenceNumber: String? = null,
    @SerializedName("subtotal") var subtotal: Double? = null,
)
