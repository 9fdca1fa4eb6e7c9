package com.mellador.payment.sdk.utils

import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.CountryModel
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Text shown for amounts, dates, card numbers and countries, and the checks on card form input.
 */
object AmountFormatter {

    // Two decimals with grouping, e.g. 1234.5 gives "1,234.50"; null gives "0.00".
    fun format(amount: Double?): String = String.format(Locale.US, "%,.2f", amount ?: 0.0)

    // Currency code before the amount, e.g. "HKD 1,234.50"; an empty currency leaves the amount.
    fun format(amount: Double?, currency: String): String = "$currency ${format(amount)}".trim()

    // Octopus takes whole 10-cent steps: the amount is rounded up to one decimal, e.g. 12.34 gives 12.4.
    fun adjust(amount: Double): Double = BigDecimal.valueOf(amount).setScale(1, RoundingMode.UP).toDouble()

    // The gateway's ISO-8601 time in the device's zone, e.g. "2024-05-01 18:20:30"; null if unreadable.
    fun formatDate(date: String?): String? = runCatching {
        OffsetDateTime.parse(date).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US))
    }.getOrNull()

    fun lastDigits(number: String?, count: Int): String = number?.takeLast(count).orEmpty()

    // 12 to 19 digits passing the Luhn check.
    fun isValidCardNumber(number: String): Boolean {
        if (!number.matches(Regex("\\d{12,19}"))) return false
        val sum = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }

    // The local number without the dialing code: 6 to 15 digits.
    fun isValidPhone(phone: String): Boolean = phone.matches(Regex("\\d{6,15}"))

    // The name in the SDK locale (translation whose languages_code is its language tag), else the default name.
    fun getCountryName(country: CountryModel): String {
        val tag = WonderPayment.paymentConfig.locale?.toLanguageTag() ?: return country.countryName
        return country.translations.firstOrNull { it.languagesCode.equals(tag, ignoreCase = true) }?.countryName
            ?: country.countryName
    }
}
