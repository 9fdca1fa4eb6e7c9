/*
 * Holds one order as Gson decodes it from JSON, mapping each snake_case key such as due_date onto
 * a camelCase property through @SerializedName.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key absent from the JSON leaves that property null; paid and
 * unpaid totals are typed as strings, while initial total, tips and subtotal are doubles.
 */
data class OrderModel(
    @SerializedName("source") val source: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("number") val number: String?,
    @SerializedName("due_date") val dueDate: String?,
    @SerializedName("paid_total") val paidTotal: String?,
    @SerializedName("unpaid_total") val unpaidTotal: String?,
    @SerializedName("reference_number") val referenceNumber: String?,
    @SerializedName("initial_total") val initialTotal: Double?,
    @SerializedName("initial_tips") val initialTips: Double?,
    @SerializedName("subtotal") val subtotal: Double?,
    @SerializedName("state") val state: String?,
    @SerializedName("correspondence_state") val correspondenceState: String?,
    @SerializedName("currency") val currency: String?,
    @SerializedName("note") val note: String?,
    @SerializedName("auth_code") val authCode: String?,
    @SerializedName("is_only_pre_auth") val isOnlyPreAuth: Boolean?,
    @SerializedName("transactions") val transactions: List<PaymentDetail>?
)
