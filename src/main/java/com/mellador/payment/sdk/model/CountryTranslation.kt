/*
 * Holds one localized country name and nationality; id and nationality lack SerializedName, so
 * Gson matches their Kotlin names.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

data class CountryTranslation(
    val id: Int,
    @SerializedName("country_codes_alpha_2") val countryCodesAlpha2: String,
    @SerializedName("languages_code") val languagesCode: String,
    @SerializedName("country_name") val countryName: String,
    val nationality: String,
)
