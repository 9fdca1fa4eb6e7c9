/*
 * Exercises WonderPayment's select and preview entry points from a plain host activity, against
 * the gateway started in setUp, with the SDK set up with a Google Pay config. Each step follows
 * the intent just started: next() builds that activity, and list() waits until a list shows rows.
 * Select results come back through the callback into a local variable, while preview checks look
 * at the gateway's token map after a delete or an unbind.
 */
package com.mellador.payment.sdk.activity

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.CardInputModel
import com.mellador.payment.sdk.model.FilterOptions
import com.mellador.payment.sdk.model.GoogleConfig
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentConfig
import com.mellador.payment.sdk.model.PaymentEnv
import com.mellador.payment.sdk.model.PaymentMethod
import com.mellador.payment.sdk.model.PaymentMode
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.stubs.GatewayStub
import com.mellador.payment.sdk.view.CardListView
import com.mellador.payment.sdk.view.WebViewDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Select and preview through WonderPayment's calls, against the gateway stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class SelectPreviewTest {
    private val gateway = GatewayStub()
    private lateinit var host: Activity

    @Before
    fun setUp() {
        gateway.start()
        val app = RuntimeEnvironment.getApplication()
        // The Google config lets Google Pay be offered; "host" matches the scheme of the Alipay
        // return URL used in the last test.
        WonderPayment.initSDK(app, PaymentConfig("app-1", "cus-1", "host", PaymentEnv.STAGING,
            googleConfig = GoogleConfig("HK", "HKD", "m-1", "Shop")))
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = gateway.stop()

    /**
     * 1000 rounds of idling plus 10 ms sleeps, about 10 s of waiting, before the test fails.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Consumes the intent most recently started by from, host by default, and runs that activity
     * through setup.
     */
    private fun <T : Activity> next(type: Class<T>, from: Activity = host): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    // The page's list with that id, once it shows rows.
    private fun list(page: Activity, id: Int): RecyclerView {
        // findViewById may return null before the page has set its content, hence ?: 0.
        waitFor { (page.findViewById<RecyclerView>(id)?.childCount ?: 0) > 0 }
        return page.findViewById(id)
    }

    /**
     * Finds the views showing the label's text, climbs to the list's direct child and clicks that
     * row; first() throws if the label is absent.
     */
    private fun clickRow(list: RecyclerView, label: Int) {
        val found = ArrayList<View>()
        list.findViewsWithText(found, list.context.getString(label), View.FIND_VIEWS_WITH_TEXT)
        var v = found.first()
        // Identity comparison: stops exactly at the row whose parent is this list.
        while (v.parent !== list) v = v.parent as View
        v.performClick()
    }

    private fun saveCard(): PaymentTokenModel =
        PaymentApiClient.createCardToken(CardInputModel("4242424242424242", "12", "30", "123", "A B", "A", "B", "61234567"))

    @Test
    fun selectReturnsCardThenFilteredMethodWithData() {
        val card = saveCard()
        var got: PaymentMethod? = null
        WonderPayment.selectPaymentMethod(host, null) { got = it }
        var page = next(PaymentActivity::class.java)
        val cards = list(page, R.id.rv_card_list)
        // Tapping the first card row selects it; the choice is returned only through the pay
        // button.
        cards.getChildAt(0).performClick()
        var v: View = cards
        // Climbs to the enclosing CardListView to reach its payButton.
        while (v !is CardListView) v = v.parent as View
        v.payButton.performClick()
        assertEquals(PayType.CREDIT_CARD, got?.type)
        assertEquals(card.token, (got?.data as PaymentTokenModel).token)

        // Pre-auth only leaves Google Pay, which comes with the brands it supports.
        WonderPayment.selectPaymentMethod(host, FilterOptions(listOf(PaymentMode.PRE_AUTH))) { got = it }
        page = next(PaymentActivity::class.java)
        val methods = list(page, R.id.rv_method_list)
        assertEquals(1, methods.adapter!!.itemCount)
        clickRow(methods, R.string.pay_type_google_pay)
        // The returned data maps supportCards to the google_pay brand list from the gateway's
        // rules.
        assertEquals(PaymentMethod(PayType.GOOGLE_PAY, mapOf("supportCards" to PaymentApiClient.fetchPaymentMethodRules()["google_pay"])), got)
    }

    @Test
    fun selectBackReturnsNull() {
        // Starts as a non-null value so the null check proves the callback ran and passed null.
        var got: Any? = "none"
        WonderPayment.selectPaymentMethod(host, null) { got = it }
        val page = next(PaymentActivity::class.java)
        list(page, R.id.rv_method_list)
        page.onBackPressed()
        assertNull(got)
    }

    @Test
    fun previewDeletesCard() {
        val card = saveCard()
        WonderPayment.previewPaymentMethods(host)
        val page = next(PaymentActivity::class.java)
        val cards = list(page, R.id.rv_card_list)
        // Tapping a card in preview opens CardActivity for a result with request code 100.
        cards.getChildAt(0).performClick()
        val started = shadowOf(page).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        val cardPage = Robolectric.buildActivity(CardActivity::class.java, started.intent).setup().get()
        cardPage.findViewById<Button>(R.id.bt_delete).performClick()
        // The confirm dialog's button uses the same bt_delete id as the page's button.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.bt_delete).performClick()
        waitFor { cardPage.isFinishing }
        assertFalse(gateway.tokens.containsKey(card.token))
        // Passes the card page's result back to the preview page, which must then drop the row.
        shadowOf(page).receiveResult(started.intent, shadowOf(cardPage).resultCode, shadowOf(cardPage).resultIntent)
        assertEquals(0, cards.adapter!!.itemCount)
    }

    @Test
    fun previewEnablesThenUnbindsAlipayHkAutoDebit() {
        // Registers an installed package with this name so the page offers Alipay HK.
        shadowOf(host.packageManager).installPackage(PackageInfo().apply {
            packageName = "hk.alipay.wallet"
            applicationInfo = ApplicationInfo().apply { packageName = "hk.alipay.wallet" }
        })
        WonderPayment.previewPaymentMethods(host)
        val page = next(PaymentActivity::class.java)
        clickRow(list(page, R.id.rv_method_list), R.string.pay_type_alipay_hk)
        // The method page is started by the preview page, not the host.
        val methodPage = next(MethodActivity::class.java, page)
        val enable = methodPage.findViewById<Button>(R.id.bt_enable)
        val unbind = methodPage.findViewById<Button>(R.id.bt_unbind)
        // The enable button shows only once the method page has loaded its state.
        waitFor { enable.visibility == View.VISIBLE }
        enable.performClick()
        // The agreement page: once agreed, the gateway sends the browser back to the host's scheme.
        waitFor { ShadowDialog.getLatestDialog() is WebViewDialog }
        // Enabling created exactly one token on the gateway.
        val token = gateway.tokens.keys.single()
        gateway.settle(true, token)
        val dialog = ShadowDialog.getLatestDialog() as WebViewDialog
        // Sends the host-scheme URL with the token and state=success to the dialog's web view
        // client, as the browser would.
        dialog.webView.webViewClient.shouldOverrideUrlLoading(dialog.webView, "host://alipay?token=$token&state=success")
        waitFor { unbind.visibility == View.VISIBLE }
        // Once bound, enable hides while unbind shows.
        assertEquals(View.GONE, enable.visibility)
        unbind.performClick()
        waitFor { enable.visibility == View.VISIBLE }
        // Unbinding must remove the token from the gateway and bring enable back.
        assertEquals(emptySet<String>(), gateway.tokens.keys)
    }
}
