/*
 * Holds appearance colors, corner radius, display style and result/retry switches, each with a
 * default so callers set only what they change.
 */
package com.mellador.payment.sdk.model

data class UIConfig(
    // ── Colors ──
    var background: Int = 0xFFFFFFFF.toInt(),
    var secondaryBackground: Int = 0xFFF7F8F9.toInt(),
    var primaryTextColor: Int = 0xFF000000.toInt(),
    var secondaryTextColor: Int = 0xFF8E8E93.toInt(),
    var primaryButtonColor: Int = 0xFFFFFFFF.toInt(),
    var primaryButtonBackground: Int = 0xFF000000.toInt(),
    var secondaryButtonColor: Int = 0xFF000000.toInt(),
    var secondaryButtonBackground: Int = 0xFFFFFFFF.toInt(),
    var textFieldBackground: Int = 0xFFF5F5F5.toInt(),
    var linkColor: Int = 0xFF0094FF.toInt(),
    var successColor: Int = 0xFF4CD964.toInt(),
    var errorColor: Int = 0xFFFC2E01.toInt(),
    var borderColor: Int = 0xFF565656.toInt(),
    var dividerColor: Int = 0xFFEBEFF2.toInt(),

    // ── Other adjustable params ──
    var borderRadius: Float = 12f,
    // ── Display style ──
    var displayStyle: DisplayStyle = DisplayStyle.ONE_CLICK,
    var showResult: Boolean = true,
    var paymentRetriesEnabled: Boolean = true,
)
