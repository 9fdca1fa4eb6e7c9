/*
 * Callback for an activity's request code, result code and data; as a fun interface it can be
 * given as a lambda.
 */
package com.mellador.payment.sdk.utils

import android.content.Intent

fun interface ActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
