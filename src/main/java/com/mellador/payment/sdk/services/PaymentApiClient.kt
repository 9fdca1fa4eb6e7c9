/*
 * Talks to the payment gateway over HTTP for the SDK. It picks a base URL per environment and
 * builds OkHttp clients, then wraps each endpoint (settings, payment-method rules, orders,
 * payments, customer tokens, business info, monitoring) in a call that reads the JSON envelope's
 * data object. reportAmountWarning enqueues its call; every other network call blocks on
 * execute(), so callers should run them off the main thread. Session state lives in one
 * SharedPreferences file: resetSession opens it and may clear it, createPayment records each
 * payment uuid under the session, and checkSessionComplete reads those uuids back. Fetch and query
 * methods log errors and return null, false or an empty list, while the methods marked @Throws
 * turn failures into PayException.
 */
package com.mellador.payment.sdk.services

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.AdvertiseModel
import com.mellador.payment.sdk.model.BusinessModel
import com.mellador.payment.sdk.model.CardInputModel
import com.mellador.payment.sdk.model.LineItem
import com.mellador.payment.sdk.model.LogLevel
import com.mellador.payment.sdk.model.OrderModel
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentDetail
import com.mellador.payment.sdk.model.PaymentEnv
import com.mellador.payment.sdk.model.PaymentMethod
import com.mellador.payment.sdk.model.PaymentResult
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.model.SettingConfig
import com.mellador.payment.sdk.model.TokenType
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.utils.PayloadEncryptor
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds no state besides prefs and the logger, and each network method builds a new client per
 * call, so timeouts and interceptors are fixed at the moment of the call.
 */
internal object PaymentApiClient {

    /**
     * Appended after the language segment in getReturnUrl, giving the pay base URL, then /en or
     * another language, then this path; createCardToken sends these as the 3DS success and fail
     * return URLs.
     */
    const val SUCCESS_RETURN_PATH = "/payment/3ds/auth/successful"
    const val FAILURE_RETURN_PATH = "/payment/3ds/auth/failed"

    /** When this system property is set, its URL replaces all three base URLs below. */
    const val BASE_URL_PROPERTY = "mellador.gateway.url"

    /**
     * Null until resetSession first runs. While it is null, createPayment skips recording and
     * checkSessionComplete reports Pending, so resetSession must be called with a Context before
     * session tracking works. The keys are orderNum_<sessionId> and uuids_<sessionId>.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Sends OkHttp's logging output into the SDK log at DEBUG level.
     */
    private val logger = HttpLoggingInterceptor.Logger { message ->
        WonderPayment.log(LogLevel.DEBUG, message)
    }

    /**
     * Opens the prefs file, then wipes it unless an order number was already recorded for this
     * session. A null or empty sessionId therefore always clears it. clear() removes the keys of
     * every session in the file, not just this one. When an order is recorded, the entries are
     * kept so checkSessionComplete can resume that session.
     */
    internal fun resetSession(context: Context, sessionId: String?) {
        // Only the Context from the first call is used; later calls reuse the same
        // SharedPreferences instance.
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                "payment_sdk",
                Context.MODE_PRIVATE
            )
        }
        // createPayment writes this key, so finding it means this session already started a
        // payment attempt.
        val orderNum = if (!sessionId.isNullOrEmpty()) {
            prefs?.getString("orderNum_$sessionId", null)
        } else {
            null
        }
        WonderPayment.log(LogLevel.INFO, "sessionId=$sessionId,orderNum=$orderNum")
        if (orderNum.isNullOrEmpty()) {
            // apply() writes to disk asynchronously but updates the in-memory prefs at once, so a
            // createPayment that follows in the same process already sees the cleared state.
            prefs?.edit()?.apply {
                clear()
                apply()
            }
        }
    }

    /**
     * Host for user-facing pages such as the 3DS return URLs. When the system property is set, it
     * takes precedence over the configured environment.
     */
    internal fun getPayBaseUrl(): String {
        System.getProperty(BASE_URL_PROPERTY)?.let { return it }
        return when (WonderPayment.paymentConfig.environment) {
            PaymentEnv.PRODUCTION -> "https://pay.checkout.example"
            PaymentEnv.STAGING -> "https://pay-stg.checkout.example"
            PaymentEnv.ALPHA -> "https://pay-alpha.checkout.example"
        }
    }

    /**
     * Host for the openapi endpoints that most calls in this object use.
     */
    internal fun getGatewayBaseUrl(): String {
        System.getProperty(BASE_URL_PROPERTY)?.let { return it }
        return when (WonderPayment.paymentConfig.environment) {
            PaymentEnv.PRODUCTION -> "https://gateway.payments.example"
            PaymentEnv.STAGING -> "https://gateway-stg.payments.example"
            PaymentEnv.ALPHA -> "https://gateway-alpha.payments.example"
        }
    }

    /**
     * Host for the registry and monitoring endpoints, which fetchAdvertisements and
     * reportAmountWarning use.
     */
    internal fun getApiBaseUrl(): String {
        System.getProperty(BASE_URL_PROPERTY)?.let { return it }
        return when (WonderPayment.paymentConfig.environment) {
            PaymentEnv.PRODUCTION -> "https://gateway.platform.example"
            PaymentEnv.STAGING -> "https://gateway-stg.platform.example"
            PaymentEnv.ALPHA -> "https://gateway-alpha.platform.example"
        }
    }

    /**
     * Each call site gets a new client with 10 s connect and write timeouts and a 60 s read
     * timeout. The header interceptor is added first, so the logging interceptor sees the request
     * after its headers are added. Production logs at BASIC (request and response lines only).
     * Other environments log at BODY, which also prints the request and response bodies.
     */
    internal fun createHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor(logger).apply {
            level = if (WonderPayment.paymentConfig.environment == PaymentEnv.PRODUCTION) {
                HttpLoggingInterceptor.Level.BASIC
            } else {
                HttpLoggingInterceptor.Level.BODY
            }
        }
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(RequestHeaderInterceptor())
            .addInterceptor(loggingInterceptor)
            .build()
    }

    /**
     * Builds the 3DS return URL with a language segment: zh-HK and zh-CN pass through unchanged,
     * and any other locale or a null locale maps to en. Example: locale zh-HK with success=false
     * gives the pay base, then /zh-HK, then FAILURE_RETURN_PATH.
     */
    internal fun getReturnUrl(success: Boolean): String {
        val languageTag = WonderPayment.paymentConfig.locale?.toLanguageTag()
        val lang = if (languageTag == "zh-HK" || languageTag == "zh-CN") languageTag else "en"
        return if (success)
            "${getPayBaseUrl()}/$lang$SUCCESS_RETURN_PATH"
        else
            "${getPayBaseUrl()}/$lang$FAILURE_RETURN_PATH"
    }

    /**
     * Copies a JSON array into strings with optString, so non-string entries become their string
     * form. A null array gives null, which callers use to apply their defaults; an empty array
     * gives an empty list.
     */
    internal fun parseStringList(array: JSONArray?): List<String>? {
        if (array == null) return null
        val list = mutableListOf<String>()
        for (i in 0 until array.length()) {
            list.add(array.optString(i))
        }
        return list
    }

    /**
     * Returns data.value from the key endpoint; any error, including a missing body, is printed
     * and yields null. When data exists but has no value, optString returns an empty string rather
     * than null.
     */
    internal fun fetchGooglePayPublicKey(merchantId: String): String? {
        return try {
            val client = createHttpClient()
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/payment_methods/google_pay/public_key/$merchantId")
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            val data = json.optJSONObject("data")
            data?.optString("value")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The settings field inside data is itself JSON text. Gson parses it into SettingConfig, and
     * its timestamp is set to the fetch time in epoch milliseconds. Any failure is logged and
     * returns null.
     */
    internal fun fetchSettingConfig(): SettingConfig? {
        return try {
            val client = createHttpClient()
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/payment_sdk_configure")
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            val data = json.optJSONObject("data")
            val settings = data?.optString("settings")

            Gson().fromJson(settings, SettingConfig::class.java).also {
                it.timestamp = Date().time
            }
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            null
        }
    }

    /**
     * Reads the customer's stored default method and token, then drops that default unless the
     * current rules still allow it. Without a customerId, no request is made and the result is
     * null. A pay type string unknown to PayType, or any failure, also gives null.
     */
    internal fun fetchDefaultPaymentMethod(): PaymentMethod? {
        return try {
            val customerId = WonderPayment.paymentConfig.customerId
            if (customerId.isNullOrEmpty()) return null

            val client = createHttpClient()
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/customers/${WonderPayment.paymentConfig.customerId}")
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            val data = json.optJSONObject("data")
            val customer = data?.optJSONObject("customer")
            val defaultPaymentMethod = customer?.optString("default_payment_method")
            val defaultPaymentToken = customer?.optString("default_payment_token")
            when {
                defaultPaymentMethod != null -> {
                    val payType =
                        PayType.fromString(defaultPaymentMethod.uppercase()) ?: return null
                    val paymentToken = if (defaultPaymentToken != null) {
                        // The token field holds JSON text, which Gson parses into
                        // PaymentTokenModel.
                        Gson().fromJson(defaultPaymentToken, PaymentTokenModel::class.java)
                    } else {
                        null
                    }

                    // This is a second blocking request; the rules it returns decide whether the
                    // stored default is still offered.
                    val ruleMap = fetchPaymentMethodRules()
                    // A card default is dropped when no card brand survived the rule filtering.
                    if (payType == PayType.CREDIT_CARD && ruleMap["card"]?.isEmpty() == true) {
                        return null
                    }
                    // Any other method must appear in at least one of the sales, auto_debit or
                    // pre_auth lists. ruleMap always contains these keys, so each check is
                    // effectively a contains test. Example: a default listed in pre_auth but not
                    // in sales still passes.
                    if (payType != PayType.CREDIT_CARD &&
                        !(ruleMap["sales"]?.contains(payType.type) != false ||
                          ruleMap["auto_debit"]?.contains(payType.type) != false ||
                          ruleMap["pre_auth"]?.contains(payType.type) != false)
                    ) {
                        return null
                    }

                    // GOOGLE_PAY carries the allowed card brands from the google_pay list instead
                    // of a token.
                    if (payType == PayType.GOOGLE_PAY) {
                        PaymentMethod(payType, mapOf("supportCards" to ruleMap["google_pay"]))
                    } else {
                        PaymentMethod(payType, paymentToken)
                    }
                }

                else -> null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            null
        }
    }

    /**
     * Builds its own client with a 20 s read timeout and no logging interceptor, keeping only the
     * header interceptor. It keeps entries whose type is Banner and whose displayType is Image.
     * Any failure yields an empty list rather than null.
     */
    internal fun fetchAdvertisements(): List<AdvertiseModel> {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(RequestHeaderInterceptor())
                .build()
            val request = Request.Builder()
                .url("${getApiBaseUrl()}/api/registry/advertise?app_id=${WonderPayment.paymentConfig.appId}&os=Android&app_slug=Payment")
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)

            val listType = object : TypeToken<List<AdvertiseModel>>() {}.type
            val dataStr = json.optString("data")
            val ads = Gson().fromJson<List<AdvertiseModel>>(
                dataStr,
                listType
            )
            ads.filter { it.type == "Banner" && it.displayType == "Image" }
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            emptyList()
        }
    }

    /**
     * Builds the allowed pay types for each flow from the server's payment_process_rule array,
     * limited to the types CardIconProvider knows. The result has the keys google_pay, card,
     * sales, pre_auth and auto_debit, and each list may be empty. If the request fails before any
     * rule is read, all five lists come back empty; a failure partway through the loop keeps what
     * earlier rules added.
     */
    internal fun fetchPaymentMethodRules(): Map<String, List<String>> {
        // These known types serve below both as defaults for incomplete rules and as the final
        // filter.
        val salesData = CardIconProvider.salesPayTypes().map { it.type }.toSet()
        val cardData = CardIconProvider.cardTypes.map { it.type }.toSet()
        val preAuthData = CardIconProvider.preAuthPayTypes().map { it.type }.toSet()
        val autoDebitData = CardIconProvider.autoDebitPayTypes().map { it.type }.toSet()

        val googlePayList = mutableSetOf<String>()
        val cardList = mutableSetOf<String>()
        val preAuthList = mutableSetOf<String>()
        val autoDebitList = mutableSetOf<String>()
        val salesList = mutableSetOf<String>()

        try {
            val client = createHttpClient()
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/payment_methods")
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            // getJSONObject and getJSONArray throw when a key is missing, which jumps to the catch
            // with the lists still empty.
            val data = json.getJSONObject("data")
            val rules = data.getJSONArray("payment_process_rule")
            for (i in 0 until rules.length()) {
                val rule = rules.optJSONObject(i)
                // A rule without payment_methods applies to every known sales and card type.
                val paymentMethods: List<String>? =
                    (parseStringList(rule.optJSONArray("payment_methods"))
                        ?: mutableListOf<String>().apply {
                            addAll(salesData)
                            addAll(cardData)
                        })
                // A rule without payment_entry_types counts as both in_app and google_pay.
                val entryTypes = parseStringList(rule.optJSONArray("payment_entry_types"))
                    ?: listOf("in_app", "google_pay")

                // in_app feeds the sales list, and google_pay feeds the list of card brands usable
                // with GOOGLE_PAY.
                if (entryTypes.contains("in_app")) {
                    salesList.addAll(paymentMethods!!)
                }
                if (entryTypes.contains("google_pay")) {
                    googlePayList.addAll(paymentMethods!!)
                }
                // Only rules that list both cit and mit feed the card, pre_auth and auto_debit
                // lists. Example: entry types [in_app, cit] add to sales only.
                if (entryTypes.contains("cit") && entryTypes.contains("mit")) {
                    cardList.addAll(paymentMethods!!)
                    preAuthList.addAll(paymentMethods)
                    autoDebitList.addAll(paymentMethods)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, "queryPaymentMethods:" + e.toString())
        }
        // If PayType.ALIPAY is allowed in a flow, PayType.ALIPAY_HK is allowed in that flow too.
        // The card list is not extended this way.
        if (salesList.contains(PayType.ALIPAY.type)) {
            salesList.add(PayType.ALIPAY_HK.type)
        }
        if (preAuthList.contains(PayType.ALIPAY.type)) {
            preAuthList.add(PayType.ALIPAY_HK.type)
        }
        if (autoDebitList.contains(PayType.ALIPAY.type)) {
            autoDebitList.add(PayType.ALIPAY_HK.type)
        }

        // Google Pay
        val googlePayMatches = googlePayList.intersect(cardData).toMutableList()
        // GOOGLE_PAY is offered in sales, pre_auth and auto_debit exactly when at least one
        // google_pay brand is a known card type. Otherwise it is removed, even if a rule named it
        // directly.
        if (googlePayMatches.isEmpty()) {
            salesList.remove(PayType.GOOGLE_PAY.type)
            preAuthList.remove(PayType.GOOGLE_PAY.type)
            autoDebitList.remove(PayType.GOOGLE_PAY.type)
        } else {
            salesList.add(PayType.GOOGLE_PAY.type)
            preAuthList.add(PayType.GOOGLE_PAY.type)
            autoDebitList.add(PayType.GOOGLE_PAY.type)
        }

        // Intersecting with the known sets drops server types the SDK can't show. intersect keeps
        // the order of the receiving set, which is the order of insertion from the rules.
        val cardMatches = cardList.intersect(cardData).toMutableList()
        val salesMatches = salesList.intersect(salesData).toMutableList()
        val preAuthMatches = preAuthList.intersect(preAuthData).toMutableList()
        val autoDebitMatches = autoDebitList.intersect(autoDebitData).toMutableList()
        // Only lists with two or more items are sorted by their rank comparator; googlePayMatches
        // is never sorted and keeps rule order.
        if (cardMatches.size > 1) {
            cardMatches.sortWith(MethodRankComparator())
        }
        if (salesMatches.size > 1) {
            salesMatches.sortWith(SalesRankComparator())
        }
        if (preAuthMatches.size > 1) {
            preAuthMatches.sortWith(PreAuthRankComparator())
        }
        if (autoDebitMatches.size > 1) {
            autoDebitMatches.sortWith(AutoDebitRankComparator())
        }
        return mapOf(
            "google_pay" to googlePayMatches,
            "card" to cardMatches,
            "sales" to salesMatches,
            "pre_auth" to preAuthMatches,
            "auto_debit" to autoDebitMatches,
        )
    }

    /**
     * Looks up the transaction with this uuid on the order. A response without data, or an order
     * without that uuid, throws PayException. Network and parse failures are logged and return
     * null, so callers must handle both outcomes.
     */
    @Throws(PayException::class)
    internal fun getPaymentDetail(orderNum: String, uuid: String): PaymentDetail? {
        return try {
            val client = createHttpClient()
            val requestBody =
                Gson().toJson(mapOf("order" to mapOf("number" to orderNum))).toRequestBody(null)
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/orders/check")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            // The server signals an error with a null data field and error_code and message at the
            // top level.
            if (!json.isNull("data")) {
                val data = json.optJSONObject("data")
                val orderStr = data?.optString("order")

                val order = Gson().fromJson(orderStr, OrderModel::class.java)
                val transaction = order.transactions?.find { item ->
                    item.uuid == uuid
                } ?: throw PayException("", "transaction == null")
                // Copies the order-level reference number and subtotal onto the returned
                // transaction.
                transaction.referenceNumber = order.referenceNumber
                transaction.subtotal = order.subtotal
                return transaction
            } else {
                val errorCode = json.optString("error_code")
                val message = json.optString("message")
                throw PayException(errorCode, message)
            }
        } catch (e: PayException) {
            // This catch sits before the generic one so PayException reaches the caller instead of
            // becoming null.
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            null
        }
    }

    /**
     * Returns the whole order. It returns null when data or order is missing or on any error, and
     * unlike getPaymentDetail it does not throw PayException.
     */
    internal fun queryOrder(orderNum: String): OrderModel? {
        try {
            val client = createHttpClient()
            val requestBody =
                Gson().toJson(mapOf("order" to mapOf("number" to orderNum))).toRequestBody(null)
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/orders/check")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            val data = json.optJSONObject("data")
            val orderStr = data?.optString("order")

            if (orderStr.isNullOrEmpty()) {
                return null
            }
            return Gson().fromJson(orderStr, OrderModel::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            return null
        }
    }

    /**
     * Posts one payment attempt on the order, tagged with a new client-side uuid that is later
     * used to find the resulting transaction. Before the request, the uuid is stored under the
     * session, so checkSessionComplete can still detect success if this call never returns a
     * result.
     */
    @Throws(PayException::class)
    internal fun createPayment(
        orderNum: String,
        amount: Double,
        preAuthorize: Boolean,
        allowOverCompletion: Boolean,
        paymentMethod: String,
        paymentData: Map<String, Any?>,
        billingAddress: Map<String, Any?>? = null,
        lineItems: List<LineItem>? = null,
        sessionId: String? = null,
    ): PaymentDetail {
        // Generated before the network call, so a timeout can still hand the uuid to the caller
        // for polling.
        val uuid = UUID.randomUUID().toString()
        try {
            // Runs only once resetSession has opened prefs and a sessionId is given. The stored
            // value is a comma-separated list of uuid:flag pairs; example: an existing a:false
            // plus a new b gives a:false,b:false. Failures here are logged and do not stop the
            // payment.
            if (prefs != null && !sessionId.isNullOrEmpty()) {
                val uuids = prefs?.getString("uuids_$sessionId", null)
                WonderPayment.log(
                    LogLevel.INFO,
                    "paymentOrder_get:sessionId=$sessionId,orderNum=$orderNum,uuids=$uuids"
                )
                val successUuids = if (!uuids.isNullOrEmpty()) {
                    "$uuids,$uuid:false"
                } else {
                    "$uuid:false"
                }
                WonderPayment.log(
                    LogLevel.INFO,
                    "paymentOrder_put:sessionId=$sessionId,orderNum=$orderNum,uuids=$successUuids"
                )
                prefs?.edit()?.apply {
                    putString("orderNum_$sessionId", orderNum)
                    putString("uuids_$sessionId", successUuids)
                    apply()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, "paymentOrder:$e")
        }
        try {
            val client = createHttpClient()
            val map = paymentData.toMutableMap()
            // The amount is sent as Double.toString text; example: 12.5 becomes "12.5", while
            // values of 1e7 or more use exponent form such as "1.0E7".
            map["amount"] = amount.toString()
            if (preAuthorize) {
                map["consume_mode"] = "pre_authorize"
            }
            // For credit_card, the whole method map, amount included, is encrypted into
            // secure_data and replaces the plain entry, and a null result aborts with
            // PayException. Other methods send the map unencrypted under their own key.
            val secureData = if (paymentMethod == "credit_card") {
                PayloadEncryptor.encryptPayload(mapOf(paymentMethod to map))
                    ?: throw PayException("", "secure_data is null")
            } else null
            val gson = Gson()
            val requestBody = Gson().toJson(
                mapOf(
                    "number" to orderNum,
                    "payment" to mapOf(
                        "uuid" to uuid,
                        if (secureData != null) "secure_data" to secureData else paymentMethod to map,
                        "allow_over_completion" to allowOverCompletion,
                        "billing_address" to billingAddress,
                    ),
                    "additional_line_items" to lineItems?.map {
                        // Each LineItem is serialised to JSON and read back as a map, so its Gson
                        // field names become the keys in the request body.
                        gson.fromJson<Map<String, Any>>(gson.toJson(it), LineItemMapType().type)
                    }
                )
            ).toRequestBody(null)
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/payments")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            // Same envelope handling as getPaymentDetail: the transaction carrying this call's
            // uuid is picked from the order.
            if (!json.isNull("data")) {
                val data = json.optJSONObject("data")
                val orderStr = data?.optString("order")

                val order = Gson().fromJson(orderStr, OrderModel::class.java)
                val transaction = order.transactions?.find { item ->
                    item.uuid == uuid
                } ?: throw PayException("", "transaction == null")
                transaction.referenceNumber = order.referenceNumber
                transaction.subtotal = order.subtotal
                return transaction
            } else {
                val errorCode = json.optString("error_code")
                val message = json.optString("message")
                throw PayException(errorCode, message)
            }
        } catch (e: PayException) {
            // Rethrown unchanged so the server's error code reaches the caller.
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw e
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay above
            // the IOException one; otherwise a timeout would become Network Error instead of a
            // pending result.
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            // The outcome is unknown: a pending detail makes the caller poll for this uuid.
            return PaymentDetail(uuid = uuid, success = false, isPending = true)
        } catch (e: IOException) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            // Other I/O failures, such as having no connection, surface as Network Error with an
            // empty code.
            throw PayException("", "Network Error")
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            // Anything else, such as a JSON parse error, becomes a PayException carrying the
            // original message.
            throw PayException("", e.message ?: "Unknown Error")
        }
    }

    /**
     * Posts an empty body and parses data.business into BusinessModel; errors give null.
     */
    internal fun getBusinessModel(): BusinessModel? {
        try {
            val client = createHttpClient()
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/business/get")
                .post(String().toRequestBody(null))
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            val data = json.optJSONObject("data")
            val business = data?.optString("business")

            return Gson().fromJson(business, BusinessModel::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            return null
        }
    }

    /**
     * Decides whether a session already has a successful payment. If any stored uuid is flagged
     * true, it returns Completed without a request. Otherwise it asks the server for the order; a
     * successful transaction that matches a stored uuid gets its flag set to true and saved.
     * Missing prefs, no record, no match or any error all give Pending.
     */
    internal fun checkSessionComplete(sessionId: String): PaymentResult {
        try {
            val sp = prefs ?: return PaymentResult.Pending
            val orderNum = sp.getString("orderNum_$sessionId", null)
            val uuids = sp.getString("uuids_$sessionId", null)
            if (orderNum.isNullOrEmpty() || uuids.isNullOrEmpty()) {
                return PaymentResult.Pending
            }
            WonderPayment.log(
                LogLevel.INFO,
                "checkSessionComplete:sessionId=$sessionId,orderNum=$orderNum,uuids=$uuids"
            )
            // Example: a:false,b:false becomes [[a,false],[b,false]]. Each inner list is mutable
            // so its flag can be flipped below.
            val list = uuids.split(",").map { it.split(":").toMutableList() }.toMutableList()
            val success = list.find { it[1] == "true" }
            if (success != null) {
                return PaymentResult.Completed
            }
            val client = createHttpClient()
            val requestBody =
                Gson().toJson(mapOf("order" to mapOf("number" to orderNum))).toRequestBody(null)
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/orders/check")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            if (!json.isNull("data")) {
                val data = json.optJSONObject("data")
                val orderStr = data?.optString("order")

                val order = Gson().fromJson(orderStr, OrderModel::class.java)
                // Only transactions whose uuid was recorded for this session count, so other
                // attempts on the same order are ignored.
                val transaction = order.transactions?.find { item ->
                    item.success == true && list.any { it[0] == item.uuid }
                }
                if (transaction != null) {
                    list.find { it[0] == transaction.uuid }?.set(1, "true")
                    // Example: if b succeeded, the stored value becomes a:false,b:true, and the
                    // next call returns Completed without a request.
                    val successUuids = list.joinToString(",") { "${it[0]}:${it[1]}" }
                    WonderPayment.log(
                        LogLevel.INFO,
                        "checkSessionComplete:sessionId=$sessionId,orderNum=$orderNum,successUuids=$uuids"
                    )
                    prefs?.edit()?.apply {
                        putString("uuids_$sessionId", successUuids)
                        apply()
                    }
                    return PaymentResult.Completed
                }
            } else {
                val errorCode = json.optString("error_code")
                val message = json.optString("message")
                // Thrown here only to reach the catch below, which logs it and falls through to
                // Pending.
                throw PayException(errorCode, message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
        }
        return PaymentResult.Pending
    }

    /**
     * Creates a customer payment token for the alipay method with terminal type WAP and the given
     * return URL. A customerId is required. A missing id, a server error and any other failure all
     * surface as PayException, with I/O failures mapped to Network Error.
     */
    @Throws(PayException::class)
    internal fun createAlipayToken(url: String): PaymentTokenModel {
        try {
            val customerId = WonderPayment.paymentConfig.customerId
            if (customerId.isNullOrEmpty()) {
                throw PayException("", "customerId isNullOrEmpty")
            }
            val client = createHttpClient()
            val requestBody = Gson().toJson(
                mapOf(
                    "alipay" to mapOf(
                        "terminal_type" to "WAP",
                        "return_url" to url
                    )
                )
            ).toRequestBody(null)
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/customers/${WonderPayment.paymentConfig.customerId}/payment_tokens")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            if (!json.isNull("data")) {
                val data = json.optJSONObject("data")
                val paymentToken = data?.optString("payment_token")
                return Gson().fromJson(paymentToken, PaymentTokenModel::class.java)
            } else {
                val errorCode = json.optString("error_code")
                val message = json.optString("message")
                throw PayException(errorCode, message)
            }
        } catch (e: PayException) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw e
        } catch (e: IOException) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw PayException("", "Network Error")
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw PayException("", e.message ?: "Unknown Error")
        }
    }

    /**
     * Calls the auth_apply endpoint with every entry of params as a query parameter, converting
     * values with toString, and returns data.transaction.state. Errors are mapped to PayException
     * the same way as in createAlipayToken.
     */
    @Throws(PayException::class)
    internal fun queryAlipayAutoDebitState(params: Map<String, Any?>): String? {
        try {
            val customerId = WonderPayment.paymentConfig.customerId
            if (customerId.isNullOrEmpty()) {
                throw PayException("", "customerId isNullOrEmpty")
            }
            val client = createHttpClient()

            val urlBuilder =
                "${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/alipay_auto_debit/auth_apply"
                    .toHttpUrl()
                    .newBuilder()
            // HttpUrl.Builder percent-encodes query names and values, so raw strings can be passed
            // in.
            params.forEach { (k, v) ->
                urlBuilder.addQueryParameter(k, v?.toString())
            }

            val request = Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            if (!json.isNull("data")) {
                val data = json.optJSONObject("data")
                val transaction = data?.optJSONObject("transaction")
                return transaction?.optString("state")
            } else {
                val errorCode = json.optString("error_code")
                val message = json.optString("message")
                throw PayException(errorCode, message)
            }
        } catch (e: PayException) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw e
        } catch (e: IOException) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw PayException("", "Network Error")
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw PayException("", e.message ?: "Unknown Error")
        }
    }

    /**
     * Encrypts the card number, expiry, cvv, holder name, billing name and phone, and the 3DS
     * return URLs into secure_data, then posts that to create a token for the customer.
     * card_reader_mode is fixed to manual. Errors are mapped like in the other token calls.
     */
    @Throws(PayException::class)
    internal fun createCardToken(cardInput: CardInputModel): PaymentTokenModel {
        try {
            val customerId = WonderPayment.paymentConfig.customerId
            if (customerId.isNullOrEmpty()) {
                throw PayException("", "customerId isNullOrEmpty")
            }
            val client = createHttpClient()
            val secureData = PayloadEncryptor.encryptPayload(
                mapOf(
                    "card" to mapOf(
                        "number" to cardInput.number,
                        "exp_month" to cardInput.expMonth,
                        "exp_year" to cardInput.expYear,
                        "cvv" to cardInput.cvv,
                        "holder_name" to cardInput.holderName,
                        "card_reader_mode" to "manual",
                        "billing_address" to mapOf(
                            "first_name" to cardInput.firstName,
                            "last_name" to cardInput.lastName,
                            "phone_number" to cardInput.phoneNumber
                        ),
                        "3ds" to mapOf(
                            "success_return_url" to getReturnUrl(true),
                            "fail_return_url" to getReturnUrl(false)
                        )
                    )
                )
            ) ?: throw PayException("", "secure_data is null")
            // The body holds secure_data alone, so none of the card fields are sent in plain form.
            val requestBody = Gson().toJson(
                mapOf(
                    "secure_data" to secureData,
                )
            ).toRequestBody(null)
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/customers/${WonderPayment.paymentConfig.customerId}/payment_tokens")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            if (!json.isNull("data")) {
                val data = json.optJSONObject("data")
                val paymentToken = data?.optString("payment_token")
                return Gson().fromJson(paymentToken, PaymentTokenModel::class.java)
            } else {
                val errorCode = json.optString("error_code")
                val message = json.optString("message")
                throw PayException(errorCode, message)
            }
        } catch (e: PayException) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw e
        } catch (e: IOException) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw PayException("", "Network Error")
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw PayException("", e.message ?: "Unknown Error")
        }
    }

    /**
     * Confirms a token by its verify_uuid and token value, and returns the token as the server now
     * reports it. Errors map to PayException as in createCardToken.
     */
    @Throws(PayException::class)
    internal fun checkPaymentToken(verifyUuid: String, payToken: String): PaymentTokenModel {
        try {
            val customerId = WonderPayment.paymentConfig.customerId
            if (customerId.isNullOrEmpty()) {
                throw PayException("", "customerId isNullOrEmpty")
            }
            val client = createHttpClient()
            val requestBody = Gson().toJson(
                mapOf(
                    "payment_token" to mapOf(
                        "verify_uuid" to verifyUuid,
                        "token" to payToken
                    )
                )
            ).toRequestBody(null)
            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/customers/${WonderPayment.paymentConfig.customerId}/payment_tokens/check")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            if (!json.isNull("data")) {
                val data = json.optJSONObject("data")
                val paymentToken = data?.optString("payment_token")
                return Gson().fromJson(paymentToken, PaymentTokenModel::class.java)
            } else {
                val errorCode = json.optString("error_code")
                val message = json.optString("message")
                throw PayException(errorCode, message)
            }
        } catch (e: PayException) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw e
        } catch (e: IOException) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw PayException("", "Network Error")
        } catch (e: Exception) {
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            throw PayException("", e.message ?: "Unknown Error")
        }
    }

    /**
     * Lists the customer's tokens, filtered by type in the query and again on the client when a
     * type is given. It returns an empty list when there is no customerId or no tokens, and null
     * on error, so callers can tell a failure from having none.
     */
    internal fun fetchPaymentTokens(type: TokenType? = null): List<PaymentTokenModel>? {
        try {
            val customerId = WonderPayment.paymentConfig.customerId
            if (customerId.isNullOrEmpty()) return emptyList()

            val client = createHttpClient()

            val urlBuilder =
                "${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/customers/${WonderPayment.paymentConfig.customerId}/payment_tokens"
                    .toHttpUrl()
                    .newBuilder()
            type?.let { urlBuilder.addQueryParameter("token_type", it.type) }

            val request = Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            val data = json.optJSONObject("data")
            val tokens = data?.optString("payment_tokens")
            // optString turns a JSON null into the text "null", hence the string comparison.
            if ("null" != tokens && !tokens.isNullOrEmpty()) {
                val listType = object : TypeToken<List<PaymentTokenModel>>() {}.type
                val paymentTokens = Gson().fromJson<List<PaymentTokenModel>>(tokens, listType)
                // Only tokens in state success are kept. Example: when a type is given, a
                // successful token of another type is still dropped.
                return paymentTokens.filter {
                    it.state == "success" && (type?.let { t -> it.tokenType == t.type } ?: true)
                }
            }
            return emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            return null
        }
    }

    /**
     * Returns true only when the HTTP status is 2xx and data.success is true. No customerId, any
     * other response, or any error gives false.
     */
    internal fun deletePaymentToken(payToken: String): Boolean {
        try {
            val customerId = WonderPayment.paymentConfig.customerId
            if (customerId.isNullOrEmpty()) return false

            val client = createHttpClient()
            val requestBody =
                Gson().toJson(mapOf("token" to payToken)).toRequestBody(null)

            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/customers/${WonderPayment.paymentConfig.customerId}/payment_tokens")
                .delete(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            val data = json.optJSONObject("data")
            val success = data?.optBoolean("success")
            if (response.isSuccessful && success == true) {
                return true
            }
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            return false
        }
    }

    /**
     * Replaces the customer's default method and token with a PUT. The result is true whenever the
     * response has non-null data, whatever the HTTP status.
     */
    internal fun setDefaultPaymentMethod(payType: PayType, token: String?): Boolean {
        try {
            val client = createHttpClient()
            val requestBody = Gson().toJson(
                mapOf(
                    "default_payment_method" to payType.type,
                    "default_payment_token" to token
                )
            ).toRequestBody(null)

            val request = Request.Builder()
                .url("${getGatewayBaseUrl()}/svc/payment/public/api/v1/openapi/customers/${WonderPayment.paymentConfig.customerId}")
                .put(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body!!.string()

            val json = JSONObject(responseBody)
            return !json.isNull("data")
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
            return false
        }
    }

    /**
     * Reports a large collected amount to the monitoring endpoint without blocking; amounts up to
     * 5000 send nothing. Levels: above 5000 up to 10000 is Gray, up to 50000 is Orange, and above
     * that is Red. Example: 7500 gives Gray, 10000.01 gives Orange, 60000 gives Red. The
     * thresholds are the same for every currency.
     */
    internal fun reportAmountWarning(transactionId: String, amount: Double, currency: String) {
        if (amount <= 5000) return
        try {
            val level = when {
                amount <= 10000 -> "Gray"
                amount <= 50000 -> "Orange"
                else -> "Red"
            }
            val client = createHttpClient()

            val params = mapOf(
                "device" to RequestHeaderInterceptor.buildCredential(),
                "type" to "Payment Collect Amount Warning",
                "level" to level,
                "appear_time" to SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss",
                    Locale.US
                ).format(Date()),
                "content" to mapOf(
                    "appId" to WonderPayment.paymentConfig.appId,
                    "from" to "Payment SDK Android",
                    "transactionId" to transactionId,
                    "amount" to amount,
                    "currency" to currency
                )
            )
            val requestBody = Gson().toJson(params).toRequestBody(null)
            val request = Request.Builder()
                .url("${getApiBaseUrl()}/api/helper/monitoring/event/report")
                .post(requestBody)
                .build()
            // enqueue runs the call on OkHttp's dispatcher thread, so this method returns at once,
            // and MonitoringCallback handles the response.
            client.newCall(request).enqueue(MonitoringCallback())
        } catch (e: Exception) {
            e.printStackTrace()
            WonderPayment.log(LogLevel.ERROR, e.stackTraceToString())
        }
    }
}
