/*
 * Describes one purchased item as Gson maps it from snake_case JSON; every field is nullable, so
 * callers must handle missing values.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

data class LineItem(
    @SerializedName("purchasable_type") val purchasableType: String?,
    @SerializedName("purchase_id") val purchaseId: Int?,
    @SerializedName("quantity") val quantity: Int?,
    @SerializedName("price") val price: Double?,
    @SerializedName("total") val total: Double?
)
