/*
 * Routes each request by its path after the openapi prefix, reads a blank body as an empty JSON
 * object, and wraps every answer as {"data": ...} or as an error_code and message with null data.
 * The base URL property is set only by start and cleared by stop. A payment adds one transaction
 * to its order, and creates the order from the payment's amount when the number is unknown. Each
 * time an order is rendered, its paid_total, unpaid_total and state are worked out again from its
 * successful transactions. A pending transaction or token changes only through settle, and
 * dispatch, order and settle are synchronized on the same stub. Once settled, its /3ds/ page
 * answers with a 302 to the token's return_url, or else to the success or failure return path.
 */
package com.mellador.payment.sdk.stubs

import com.mellador.payment.sdk.services.PaymentApiClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Stand-in for the payment gateway: an in-process MockWebServer answering every endpoint
 * PaymentApiClient calls, from the customers, payment tokens, orders and transactions it keeps.
 * It cannot decrypt secure_data, so card tokens and card charges carry a placeholder card and end
 * as [card] says. Wallet payments, 3-D Secure and Alipay agreements stay pending until [settle].
 * [start] points PaymentApiClient at it (PaymentApiClient.BASE_URL_PROPERTY).
 */
class GatewayStub : Dispatcher() {
    enum class Card { PAID, DECLINED, THREE_DS }

    private class Customer(var method: String? = null, var token: String? = null)

    private val server = MockWebServer()
    lateinit var url: String
        private set

    /** How the next card token or card charge (new card, card token, Google Pay) ends. */
    var card = Card.PAID
    /** The payment_process_rule list; by default every method in every entry type. */
    var rules: List<Map<String, Any?>> =
        listOf(mapOf("payment_entry_types" to listOf("in_app", "google_pay", "cit", "mit")))
    val settings = mutableMapOf<String, Any?>("payment_retries_enabled" to true)
    val business = mutableMapOf<String, Any?>("status" to "active")
    val ads = mutableListOf<Map<String, Any?>>()
    val reports = mutableListOf<JSONObject>()
    val tokens = linkedMapOf<String, JSONObject>()
    val orders = mutableMapOf<String, JSONObject>()
    private val customers = mutableMapOf<String, Customer>()
    private val googlePayKeys = mutableMapOf<String, String>()

    fun start(): GatewayStub {
        server.dispatcher = this
        server.start()
        url = server.url("/").toString().removeSuffix("/")
        System.setProperty(PaymentApiClient.BASE_URL_PROPERTY, url)
        return this
    }

    fun stop() {
        System.clearProperty(PaymentApiClient.BASE_URL_PROPERTY)
        server.shutdown()
    }

    /** An order the gateway already holds, as a merchant would have created it. */
    @Synchronized
    fun order(number: String, total: Double?, currency: String = "HKD", preAuthOnly: Boolean = false): JSONObject =
        JSONObject().put("number", number).put("reference_number", "REF-$number").put("initial_total", total)
            .put("subtotal", total).put("currency", currency).put("is_only_pre_auth", preAuthOnly)
            .put("transactions", JSONArray()).also { orders[number] = it }

    /** Ends the pending transaction or token with this uuid/token (all pending ones when null). */
    @Synchronized
    fun settle(paid: Boolean, id: String? = null) {
        (transactions() + tokens.values).filter {
            it.getString("state") == "pending" && (id == null || id == it.optString("uuid") || id == it.optString("token"))
        }.forEach { if (it.has("uuid")) finish(it, paid) else it.put("state", if (paid) "success" else "failed") }
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val u = request.requestUrl!!
        val path = u.encodedPath.removePrefix("/svc/payment/public/api/v1/openapi/")
        val seg = path.split('/')
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        return when {
            path == "payment_sdk_configure" -> ok(JSONObject().put("settings", JSONObject(settings).toString()))
            path == "payment_methods" -> ok(JSONObject().put("payment_process_rule", JSONArray(rules)))
            path.startsWith("payment_methods/google_pay/public_key/") ->
                ok(JSONObject().put("value", googlePayKeys.getOrPut(seg.last()) { UUID.randomUUID().toString() }))
            path == "business/get" -> {
                val appId = request.getHeader("credential")?.substringBefore('/')
                val id = mapOf("id" to appId, "business_id" to (request.getHeader("x-original-business-id") ?: appId))
                ok(JSONObject().put("business", JSONObject(id + business).toString()))
            }
            path == "orders/check" -> orders[body.getJSONObject("order").getString("number")]
                ?.let { ok(JSONObject().put("order", render(it).toString())) } ?: err("404", "Order not found")
            path == "payments" -> pay(body)
            path == "alipay_auto_debit/auth_apply" -> (u.queryParameter("token")?.let { tokens[it] }
                ?: tokens.values.lastOrNull {
                    it.getString("token_type") == "alipay_auto_debit" &&
                        it.getString("customer") == request.getHeader("X-P-Customer-Uuid")
                })?.let { ok(JSONObject().put("transaction", JSONObject().put("state", it.getString("state")))) }
                ?: err("404", "Agreement not found")
            seg[0] == "customers" && seg.size > 1 -> customer(request.method!!, seg, body, u.queryParameter("token_type"))
            path == "/api/registry/advertise" -> ok(JSONArray(ads))
            path == "/api/helper/monitoring/event/report" -> {
                reports += body
                ok(JSONObject().put("success", true))
            }
            path.startsWith("/3ds/") -> {
                // The verify page of a card token, a 3-D Secure charge or an Alipay agreement:
                // once settled it sends the browser back to where the SDK waits for it.
                val id = path.removePrefix("/3ds/")
                val t = tokens[id] ?: transactions().find { it.getString("uuid") == id }
                    ?: return err("404", "Not found", 404)
                val state = t.getString("state")
                if (state == "pending") return MockResponse().setBody("<html><body>$id</body></html>")
                MockResponse().setResponseCode(302).setHeader("Location", t.optString("return_url")
                    .ifEmpty { null }?.let { "$it?token=$id&state=$state" }
                    ?: "$url/en" + if (state == "success") PaymentApiClient.SUCCESS_RETURN_PATH else PaymentApiClient.FAILURE_RETURN_PATH)
            }
            else -> err("404", "No route $path", 404)
        }
    }

    private fun customer(httpMethod: String, seg: List<String>, body: JSONObject, type: String?): MockResponse {
        val id = seg[1]
        val c = customers.getOrPut(id) { Customer() }
        val mine = tokens.values.filter { it.getString("customer") == id }
        val customerJson = {
            JSONObject().put("uuid", id).put("default_payment_method", c.method)
                .put("default_payment_token", c.token?.let { tokens[it] }?.let { render(it).toString() })
        }
        return when ("$httpMethod ${seg.drop(2).joinToString("/")}") {
            "GET " -> ok(JSONObject().put("customer", customerJson()))
            "PUT " -> {
                c.method = body.optString("default_payment_method").ifEmpty { null }
                c.token = body.optString("default_payment_token").ifEmpty { null }
                ok(JSONObject().put("customer", customerJson()))
            }
            "GET payment_tokens" -> ok(JSONObject().put("payment_tokens",
                JSONArray(mine.filter { type == null || it.getString("token_type") == type }.map { render(it) }).toString()))
            "POST payment_tokens" -> newToken(id, body.optJSONObject("alipay"))
            "DELETE payment_tokens" -> mine.find { it.getString("token") == body.optString("token") }?.let {
                tokens.remove(it.getString("token"))
                if (c.token == it.getString("token")) {
                    c.method = null
                    c.token = null
                }
                ok(JSONObject().put("success", true))
            } ?: err("404", "Payment token not found")
            "POST payment_tokens/check" -> body.getJSONObject("payment_token").let { p ->
                mine.find { it.getString("token") == p.optString("token") && it.getString("verify_uuid") == p.optString("verify_uuid") }
            }?.let { ok(JSONObject().put("payment_token", render(it).toString())) } ?: err("404", "Payment token not found")
            else -> err("404", "No route ${seg.joinToString("/")}", 404)
        }
    }

    private fun newToken(customer: String, alipay: JSONObject?): MockResponse {
        if (alipay == null && card == Card.DECLINED) return err("05", "Card declined")
        val token = UUID.randomUUID().toString()
        val pending = alipay != null || card == Card.THREE_DS
        tokens[token] = JSONObject().put("token", token).put("verify_uuid", UUID.randomUUID().toString())
            .put("customer", customer).put("token_type", if (alipay != null) "alipay_auto_debit" else "credit_card")
            .put("state", if (pending) "pending" else "success").put("verify_url", if (pending) "$url/3ds/$token" else null)
            .put("return_url", alipay?.optString("return_url")).put("credit_card", if (alipay == null) placeholderCard() else null)
        return ok(JSONObject().put("payment_token", render(tokens[token]!!).toString()))
    }

    private fun pay(body: JSONObject): MockResponse {
        val p = body.getJSONObject("payment")
        val method = if (p.has("secure_data")) "credit_card"
        else p.keys().asSequence().first { it !in setOf("uuid", "allow_over_completion", "billing_address") }
        val data = p.optJSONObject(method) ?: JSONObject()
        val number = body.getString("number")
        val order = orders[number] ?: order(number, data.optString("amount").toDoubleOrNull())
        val token = if (method != "payment_token") null
        else tokens[data.optString("token")] ?: return err("404", "Payment token not found")
        val wallet = method in setOf("alipay", "wechatpay", "unionpay_wallet", "octopus", "fps", "payme")
        // An Alipay auto-debit token is charged at once; cards (new, saved or Google Pay) end as [card] says.
        val cardData = if (wallet || token?.getString("token_type") == "alipay_auto_debit") null
        else token?.getJSONObject("credit_card") ?: placeholderCard()
        val uuid = p.getString("uuid")
        val amount = data.optString("amount").toDoubleOrNull()
            ?: (order.optDouble("initial_total") - paidTotal(order)).takeIf { !it.isNaN() }
        val acquirer = when {
            cardData != null -> cardData.getString("brand")
            method == "wechatpay" -> "wechat"
            token != null || data.optJSONObject("in_app")?.optString("payment_inst") == "ALIPAYHK" -> "alipay_hk"
            else -> method
        }
        val preAuth = data.optString("consume_mode") == "pre_authorize"
        val t = JSONObject().put("uuid", uuid).put("type", if (preAuth) "PreAuth" else "Sale")
            .put("created_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date()))
            .put("payment_method", method).put("currency", order.getString("currency")).put("amount", amount)
            .put("payment_data", JSONObject().put("acquirer_type", acquirer).put("payment_method", method)
                .put("new_gateway_txn_id", uuid).put("rrn", uuid.takeLast(12)))
        if (cardData != null) {
            val n = cardData.getString("number")
            t.put("extra", JSONObject().put("holder_name", cardData.getString("holder_name")).put("number", n)
                .put("last_4_digits", n.takeLast(4)).put("first_6_digits", n.take(6)).put("credit_card_type", acquirer))
            t.getJSONObject("payment_data").put("last_4_digits", n.takeLast(4)).put("first_6_digits", n.take(6))
                .put("credit_card_type", acquirer)
        }
        if (wallet) {
            // What each wallet handler reads from <method>.in_app.payinfo: WeChat's pay request,
            // Alipay's order string, UnionPay's transaction number, or the link other wallets open.
            val payinfo = when (method) {
                "wechatpay" -> JSONObject().put("partnerid", number).put("prepay_id", uuid).put("package", "Sign=WXPay")
                    .put("nonceStr", uuid.take(8)).put("timeStamp", (System.currentTimeMillis() / 1000).toString())
                    .put("paySign", uuid.hashCode().toString()).toString()
                "alipay" -> "out_trade_no=$uuid&total_amount=$amount"
                "unionpay_wallet" -> uuid
                else -> "$method://pay?uuid=$uuid&amount=$amount"
            }
            t.put("acquirer_response_body", JSONObject().put(if (method == "wechatpay") "wechat_pay" else method,
                JSONObject().put("in_app", JSONObject().put("payinfo", payinfo))).toString())
        }
        when {
            cardData == null && !wallet -> finish(t, true)
            cardData != null && card != Card.THREE_DS -> finish(t, card == Card.PAID)
            else -> {
                t.put("state", "pending").put("is_pending", true).put("success", false).put("captured", false)
                if (!wallet) t.put("3ds", JSONObject().put("enrolled", "Y").put("redirect_url", "$url/3ds/$uuid"))
            }
        }
        order.getJSONArray("transactions").put(t)
        return ok(JSONObject().put("order", render(order).toString()))
    }

    private fun finish(t: JSONObject, paid: Boolean) {
        t.put("state", if (paid) "success" else "failed").put("is_pending", false).put("success", paid)
            .put("captured", paid && t.getString("type") == "Sale")
        t.getJSONObject("payment_data").put("transaction_state", t.getString("state"))
            .put("resp_code", if (paid) "00" else "05").put("resp_msg", if (paid) "Approved" else "Do not honour")
    }

    private fun placeholderCard() = JSONObject().put("number", "424242******4242").put("exp_month", "12")
        .put("exp_year", "2030").put("holder_name", "").put("brand", "visa").put("card_type", "credit")

    private fun transactions(o: JSONObject) =
        o.getJSONArray("transactions").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun transactions() = orders.values.flatMap { transactions(it) }

    private fun paidTotal(o: JSONObject) =
        transactions(o).filter { it.getBoolean("success") }.sumOf { it.optDouble("amount", 0.0) }

    private fun render(o: JSONObject): JSONObject = if (o.has("token")) {
        JSONObject(o.toString()).put("default", customers[o.getString("customer")]?.token == o.getString("token"))
    } else {
        val paid = paidTotal(o)
        val total = o.optDouble("initial_total", paid)
        o.put("paid_total", paid.toString()).put("unpaid_total", (total - paid).toString())
            .put("state", if (paid > 0 && paid >= total) "paid" else "pending")
    }

    private fun ok(data: Any) = MockResponse().setBody(JSONObject().put("data", data).toString())

    private fun err(code: String, message: String, status: Int = 400) = MockResponse().setResponseCode(status)
        .setBody(JSONObject().put("data", JSONObject.NULL).put("error_code", code).put("message", message).toString())
}
