/*
 * Describes a business record decoded by Gson from snake_case JSON keys; every field is nullable
 * and the class is Serializable.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BusinessModel(
    @SerializedName("id") val id: String?,
    @SerializedName("business_name") val businessName : String?,
    @SerializedName("business_id") val businessId : String?,
    @SerializedName("status") val status: String?,
    @SerializedName("timezone") val timezone: String?
): Serializable
