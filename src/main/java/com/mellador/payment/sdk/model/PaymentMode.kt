package com.mellador.payment.sdk.model

/**
 * Possible transaction modes of a given payment intent
 */
enum class PaymentMode {
    /**
     * Entries resolve by name through valueOf, so renaming one breaks string lookups.
     */
    SALE,
    PRE_AUTH,
    AUTO_DEBIT
}
