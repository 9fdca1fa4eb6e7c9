/*
 * Calls PaymentApiClient and WonderPayment's session helpers directly against the local gateway,
 * with no page involved. It checks how rule lists become per-flow method lists, token create,
 * list, delete and default, session records in shared preferences, and gateway settings applied by
 * initSDK. setUp sets only paymentConfig. tearDown resets the client's static prefs field through
 * reflection so that later tests, which run with another application, do not reuse it.
 */
package com.mellador.payment.sdk.services

import android.content.Context
import android.os.Looper
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.CardInputModel
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentConfig
import com.mellador.payment.sdk.model.PaymentEnv
import com.mellador.payment.sdk.model.PaymentMethod
import com.mellador.payment.sdk.model.PaymentResult
import com.mellador.payment.sdk.model.TokenType
import com.mellador.payment.sdk.model.UIConfig
import com.mellador.payment.sdk.stubs.GatewayStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentApiClientTest {
    private val gateway = GatewayStub()
    /**
     * No third argument is given, unlike the other test files.
     */
    private val config = PaymentConfig("app-1", "cus-1", environment = PaymentEnv.STAGING)

    @Before
    fun setUp() {
        gateway.start()
        WonderPayment.paymentConfig = config
    }

    @After
    fun tearDown() {
        gateway.stop()
        // The session store is kept once set; later tests run with another application.
        PaymentApiClient::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun methodRulesFollowEntryTypes() {
        // Four rule entries, each a set of methods tied to entry types; the asserts below trace
        // how the client turns them into per-flow lists.
        gateway.rules = listOf(
            mapOf("payment_methods" to listOf("mastercard", "visa", "nocard", "alipay"), "payment_entry_types" to listOf("cit", "mit")),
            mapOf("payment_methods" to listOf("amex"), "payment_entry_types" to listOf("cit")),
            mapOf("payment_methods" to listOf("wechat", "alipay"), "payment_entry_types" to listOf("in_app")),
            mapOf("payment_methods" to listOf("mastercard", "fps"), "payment_entry_types" to listOf("google_pay")),
        )
        val rules = PaymentApiClient.fetchPaymentMethodRules()
        // Only the rule tied to google_pay feeds this list, and fps is dropped because it is not a
        // card brand.
        assertEquals(listOf("mastercard"), rules["google_pay"])
        // Only the first rule has both cit and mit, so amex is left out and nocard is dropped; the
        // result is visa then mastercard, not the input order.
        assertEquals(listOf("visa", "mastercard"), rules["card"])
        // The sales list comes out in this fixed order: google_pay, alipay_hk, alipay, wechat.
        assertEquals(listOf("google_pay", "alipay_hk", "alipay", "wechat"), rules["sales"])
        assertEquals(listOf("google_pay"), rules["pre_auth"])
        // alipay on its own yields both alipay_hk and alipay for auto-debit.
        assertEquals(listOf("alipay_hk", "alipay"), rules["auto_debit"])

        // Google Pay without a card brand is dropped from every flow.
        gateway.rules = listOf(mapOf("payment_methods" to listOf("alipay", "google_pay")))
        val noCard = PaymentApiClient.fetchPaymentMethodRules()
        assertEquals(listOf("alipay_hk", "alipay"), noCard["sales"])
        // With no card brand, Google Pay is absent from every flow and the card list is empty.
        assertEquals(emptyList<String>(), noCard["card"])
    }

    @Test
    fun savedTokensAndDefaultMethod() {
        // No tokens exist before one is created.
        assertEquals(emptyList<Any>(), PaymentApiClient.fetchPaymentTokens(TokenType.CREDIT_CARD))
        val card = PaymentApiClient.createCardToken(
            CardInputModel("4242424242424242", "12", "30", "123", "A B", "A", "B", "12345678")
        )
        assertEquals(listOf(card), PaymentApiClient.fetchPaymentTokens(TokenType.CREDIT_CARD))
        // Filtering by type: the card token does not appear under Alipay auto-debit.
        assertEquals(emptyList<Any>(), PaymentApiClient.fetchPaymentTokens(TokenType.ALIPAY_AUTO_DEBIT))

        assertTrue(PaymentApiClient.setDefaultPaymentMethod(PayType.CREDIT_CARD, card.token))
        // The default comes back as the same token with isDefault set.
        assertEquals(
            PaymentMethod(PayType.CREDIT_CARD, card.copy(isDefault = true)),
            PaymentApiClient.fetchDefaultPaymentMethod()
        )
        // A card default needs a rule allowing cit and mit.
        gateway.rules = listOf(mapOf("payment_entry_types" to listOf("in_app", "cit")))
        assertNull(PaymentApiClient.fetchDefaultPaymentMethod())

        assertTrue(PaymentApiClient.deletePaymentToken(card.token))
        // A second delete of the same token returns false.
        assertFalse(PaymentApiClient.deletePaymentToken(card.token))
        assertEquals(emptyList<Any>(), PaymentApiClient.fetchPaymentTokens())

        System.setProperty(PaymentApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:1")
        assertNull(PaymentApiClient.fetchPaymentTokens())
    }

    @Test
    fun paymentIsRecordedForItsSession() {
        val context = RuntimeEnvironment.getApplication()
        WonderPayment.resetSession(context, "s1")
        // An FPS payment of 12.5 on order-1, tied to session s1.
        val detail = PaymentApiClient.createPayment(
            "order-1", 12.5, false, false, "fps", mapOf("in_app" to emptyMap<String, Any>()), sessionId = "s1"
        )
        assertTrue(detail.isPending)
        assertEquals(12.5, detail.amount)
        // While the payment is unsettled, the session reads as Pending.
        assertEquals(PaymentResult.Pending, WonderPayment.checkSessionComplete("s1"))

        gateway.settle(true, detail.uuid)
        assertEquals(PaymentResult.Completed, WonderPayment.checkSessionComplete("s1"))
        val prefs = context.getSharedPreferences("payment_sdk", Context.MODE_PRIVATE)
        // Preferences file "payment_sdk" stores the session's payments under "uuids_" plus the
        // session id, as uuid followed by ":true".
        assertEquals("${detail.uuid}:true", prefs.getString("uuids_s1", null))

        // A recorded session survives its own reset; another session's reset clears it.
        WonderPayment.resetSession(context, "s1")
        // The order number is still stored under "orderNum_s1" after s1 is reset again.
        assertEquals("order-1", prefs.getString("orderNum_s1", null))
        WonderPayment.resetSession(context, "s2")
        // Resetting s2 clears s1's record, so s1 reads as Pending again.
        assertEquals(PaymentResult.Pending, WonderPayment.checkSessionComplete("s1"))
    }

    @Test
    fun initSdkAppliesGatewaySettings() {
        // Read by initSDK from the gateway, where it must turn off paymentRetriesEnabled.
        gateway.settings["payment_retries_enabled"] = false
        WonderPayment.initSDK(RuntimeEnvironment.getApplication(), config, UIConfig())
        // Polls up to 50 times at 50 ms, idling the main looper each round, until the setting has
        // been applied.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!WonderPayment.uiConfig.paymentRetriesEnabled) break
            Thread.sleep(50)
        }
        assertFalse(WonderPayment.uiConfig.paymentRetriesEnabled)
    }
}
