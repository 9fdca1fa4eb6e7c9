/*
 * Holds a timestamp, which defaults to 0, and a retry switch, which defaults to true.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName

data class SettingConfig constructor(var timestamp: Long=0, @SerializedName("payment_retries_enabled") var paymentRetriesEnabled: Boolean = true)
