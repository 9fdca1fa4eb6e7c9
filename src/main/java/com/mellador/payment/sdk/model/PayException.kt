/*
 * Carries an error code and message; the message also becomes Exception's message.
 */
package com.mellador.payment.sdk.model

class PayException(val errorCode : String, val errorMsg : String) : Exception(errorMsg) {
    override fun toString(): String {
        return "PayException: ErrorCode - $errorCode, ErrorMsg - $errorMsg"
    }
}
