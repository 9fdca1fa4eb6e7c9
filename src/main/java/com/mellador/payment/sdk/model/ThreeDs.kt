/*
 * Carries the nullable enrolled and redirect_url values read from JSON.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

data class ThreeDs constructor(@SerializedName("enrolled") val enrolled: String?,@SerializedName("redirect_url") val redirectUrl:String?)
