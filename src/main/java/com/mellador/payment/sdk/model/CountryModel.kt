/*
 * Maps one country entry from JSON through Gson, with its alpha2 and alpha3 codes, calling code
 * and per-language names.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Only countryImage may be null, and unlike the other models this class does not implement
 * Serializable.
 */
data class CountryModel(
    @SerializedName("country_name") val countryName: String,
    @SerializedName("alpha_2") val alpha2: String,
    @SerializedName("alpha_3") val alpha3: String,
    @SerializedName("nationality") val nationality: String,
    @SerializedName("calling_code") val callingCode: String,
    @SerializedName("country_image") val countryImage: String?,
    @SerializedName("translations") val translations: List<CountryTranslation>,
)
