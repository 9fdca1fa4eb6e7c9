package com.mellador.payment.sdk.services

import com.mellador.payment.sdk.utils.CardIconProvider

/**
 * Orders type strings by their place in one of CardIconProvider's lists; a string not in the list
 * ranks first.
 */
internal open class RankComparator(private val order: List<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int = order.indexOf(a) - order.indexOf(b)
}

internal class MethodRankComparator : RankComparator(CardIconProvider.cardTypes.map { it.type })

internal class SalesRankComparator : RankComparator(CardIconProvider.salesPayTypes().map { it.type })

internal class PreAuthRankComparator : RankComparator(CardIconProvider.preAuthPayTypes().map { it.type })

internal class AutoDebitRankComparator : RankComparator(CardIconProvider.autoDebitPayTypes().map { it.type })
