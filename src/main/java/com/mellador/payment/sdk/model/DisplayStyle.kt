package com.mellador.payment.sdk.model

/**
 * ONE_CLICK pays on tapping a method or card; CONFIRM only selects it and pays from the bottom button.
 */
enum class DisplayStyle {
    ONE_CLICK,
    CONFIRM
}
