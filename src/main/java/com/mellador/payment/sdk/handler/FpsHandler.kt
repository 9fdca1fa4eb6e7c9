package com.mellador.payment.sdk.handler

import android.app.Activity
import com.mellador.payment.sdk.model.PayType

/**
 * Pays through an FPS wallet app, opened from the gateway's answer.
 */
internal class FpsHandler(activity: Activity) : WalletLinkHandler(activity, PayType.FPS.type)
