package com.mellador.payment.sdk.model

/**
 * Groups entered card and holder fields as plain strings; save stays true unless a caller passes
 * false.
 */
data class CardInputModel(
    val number: String,
    val expMonth: String,
    val expYear: String,
    val cvv: String,
    val holderName: String,
    val firstName: String,
    val lastName: String,
    val phoneNumber: String,
    val save: Boolean = true,
)
