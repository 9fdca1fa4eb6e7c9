/*
 * Rebuilds every outgoing OkHttp request with a fixed set of SDK headers plus values read from
 * WonderPayment.paymentConfig, then passes it down the chain. The companion supplies two of those
 * values: a device id that is created once and kept in SharedPreferences, and a credential string
 * built from the app id and the current UTC time. Optional config fields add their header only
 * when they are non-null.
 */
package com.mellador.payment.sdk.services

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.mellador.payment.sdk.WonderPayment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 通用请求头拦截器
 * - 每次请求时设置固定的通用请求头以及动态的 credential
 */
internal class RequestHeaderInterceptor : Interceptor {

    companion object DeviceIdStore {
        private const val SDK_VERSION = "0.8.6"
        private const val SP_NAME = "payment_sdk_common"
        private const val KEY_USER_DEVICE_ID = "x-user-device-id"

        /**
         * Returns the stored id if there is one; otherwise it makes a random UUID and stores it
         * with apply(), which writes in the background. If the application context is null, sp is
         * null, so a fresh UUID is returned on every call and nothing is stored.
         */
        fun getDeviceId(): String {
            val context = WonderPayment.getApplicationContext()
            val sp = context?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            // 优先读取已存储的 id
            sp?.getString(KEY_USER_DEVICE_ID, null)?.let {
                return it
            }

            // 不存在则生成并持久化（首次）
            val newId = UUID.randomUUID().toString()
            sp?.edit()?.let {
                it.putString(KEY_USER_DEVICE_ID, newId)
                it.apply()
            }
            return newId
        }

        @SuppressLint("SimpleDateFormat")
        fun buildCredential(): String {
            // A new SimpleDateFormat on each call, because the class is not thread-safe and
            // interceptors can run on several threads.
            val format = SimpleDateFormat("yyyyMMddHHmmss")
            format.timeZone = TimeZone.getTimeZone("UTC")
            val time = format.format(Date())
            // The result is "<appId>/<14 digits from year to second>/Wonder-HMAC-SHA256", and it
            // changes every second.
            return "${WonderPayment.paymentConfig.appId}/$time/Wonder-HMAC-SHA256"
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value of the same name, so these values win over ones the caller
        // already set.
        val request = chain.request().newBuilder()
            .header("credential", buildCredential())
            .header("Content-Type", "application/json")
            .header("X-Platform-From", "22")
            .header("x-request-id", UUID.randomUUID().toString())
            .header("x-user-device-id", DeviceIdStore.getDeviceId())
            .header("x-user-device-model", Build.MODEL)
            .header("X-Sdk-Version", SDK_VERSION)
        val paymentConfig = WonderPayment.paymentConfig
        paymentConfig.locale?.let {
            // toLanguageTag gives the BCP 47 form, for example "zh-CN" for a Chinese-in-China
            // locale.
            request.header("x-i18n-lang", it.toLanguageTag())
        }
        paymentConfig.customerId?.let {
            request.header("X-P-Customer-Uuid", it)
        }
        paymentConfig.originalBusinessId?.let {
            request.header("x-original-business-id", it)
        }
        // build() is called only here, after the optional headers have been added to the same
        // builder.
        return chain.proceed(request.build())
    }
}
