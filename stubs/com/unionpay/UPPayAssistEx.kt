// Stand-in for the UnionPay wallet SDK's UPPayAssistEx (no registry serves it): startPay opens no
// wallet, it keeps the order it was asked to pay. The wallet's answer ("pay_result" in an activity
// result) is one a test hands in itself; none comes, so nothing is paid unless a test says so.
package com.unionpay

import android.content.Context

object UPPayAssistEx {
    var lastOrderInfo: String? = null

    @JvmStatic
    fun startPay(context: Context, spId: String?, sysProvider: String?, orderInfo: String, mode: String): Int {
        lastOrderInfo = orderInfo
        return 0
    }
}
