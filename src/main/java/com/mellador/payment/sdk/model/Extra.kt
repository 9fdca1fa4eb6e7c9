/*
 * Carries an optional session id under the camelCase JSON key sessionId.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Extra(
    @SerializedName("sessionId") val sessionId: String?
) : Serializable
