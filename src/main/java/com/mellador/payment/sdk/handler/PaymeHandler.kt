package com.mellador.payment.sdk.handler

import android.app.Activity
import com.mellador.payment.sdk.model.PayType

/**
 * Pays through the PayMe app, opened from the gateway's answer.
 */
internal class PaymeHandler(activity: Activity) : WalletLinkHandler(activity, PayType.PAYME.type)
