/*
 * Checks AmountFormatter's card-number validation (Luhn plus length), upward rounding to a tenth,
 * and currency formatting with thousands grouping.
 */
package com.mellador.payment.sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AmountFormatterTest {

    @Test
    fun cardNumberNeedsLuhnAndLength() {
        assertTrue(AmountFormatter.isValidCardNumber("4111111111111111"))
        assertFalse(AmountFormatter.isValidCardNumber("4111111111111112"))
        // Passes Luhn but is too short to be a card number.
        assertFalse(AmountFormatter.isValidCardNumber("0000000000"))
    }

    @Test
    fun octopusAmountRoundsUpToTenCents() {
        // A delta of 0.0 demands exact doubles: 12.31 must become 12.4, while 12.30, already on a
        // tenth, stays.
        assertEquals(12.4, AmountFormatter.adjust(12.31), 0.0)
        assertEquals(12.3, AmountFormatter.adjust(12.30), 0.0)
        assertEquals("HKD 1,234.50", AmountFormatter.format(1234.5, "HKD"))
    }
}
