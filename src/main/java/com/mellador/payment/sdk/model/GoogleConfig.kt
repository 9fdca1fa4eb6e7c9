/*
 * Groups the country, currency and merchant values as required non-null strings.
 */
package com.mellador.payment.sdk.model

data class GoogleConfig(
    val countryCode: String,
    val currencyCode: String,
    val merchantId : String ,
    val merchantName : String ,
)
