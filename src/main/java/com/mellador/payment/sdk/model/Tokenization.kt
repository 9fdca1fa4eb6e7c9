/*
 * Holds tokenization details that Gson fills from the snake_case JSON keys. Every field is a
 * nullable String, so a missing key yields null. Serializable permits Java serialization.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Tokenization(
    @SerializedName("art_uri") val artUri: String?,
    @SerializedName("descriptor_name") val descriptorName: String?,
    @SerializedName("pan_bin") val panBin: String?,
    @SerializedName("pan_last_four") val panLastFour: String?,
    @SerializedName("token_bin") val tokenBin: String?,
    @SerializedName("token_last_four") val tokenLastFour: String?,
) : Serializable
