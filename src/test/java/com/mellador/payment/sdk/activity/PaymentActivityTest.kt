/*
 * Drives the SDK's payment page under Robolectric against a local gateway: both display styles,
 * declines and retries, the receipt, pre-auth-only orders, the new-card form, 3-D Secure
 * verification and leaving the page. Each test starts the gateway with order ORD-1 for 6000.0 and
 * resets WonderPayment's shared config and paying flag. open() then launches the page the way a
 * host would and waits for its lists to load. Every lookup goes through views(), which idles the
 * main looper first and keeps only shown views, so assertions see settled UI. The gateway's maps
 * are read under its monitor, and the host callback's results pile up in results.
 */
package com.mellador.payment.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.AdvertiseModel
import com.mellador.payment.sdk.model.CardInputModel
import com.mellador.payment.sdk.model.DisplayStyle
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentConfig
import com.mellador.payment.sdk.model.PaymentEnv
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.model.PaymentResult
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.model.UIConfig
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.stubs.GatewayStub
import com.mellador.payment.sdk.utils.AmountFormatter
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.view.BannerView
import com.mellador.payment.sdk.view.ConfirmDialog
import com.mellador.payment.sdk.view.DialingCodeDialog
import com.mellador.payment.sdk.view.WebViewDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.OutputStream
import java.time.Duration

// The page is tall enough that every section is laid out at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp", shadows = [PaymentActivityTest.ShadowPdfDocument::class])
class PaymentActivityTest {
    // Robolectric has no PdfDocument natives: a document whose pages draw nowhere and whose file
    // holds only the PDF header.
    @Implements(PdfDocument::class)
    class ShadowPdfDocument {
        /**
         * Returns a fixed non-zero handle, so the document counts as created without any native
         * code.
         */
        @Implementation
        protected fun nativeCreateDocument() = 1L

        /**
         * Writes only the header, whatever pages were drawn, so the saved file exists and is not
         * empty; the download check asks only that the file exists.
         */
        @Implementation
        protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n".toByteArray())

        companion object {
            @JvmStatic
            @Implementation
            protected fun nativeStartPage(document: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int) = 1L
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test gets its own gateway and an empty
     * results list.
     */
    private val gateway = GatewayStub()
    /**
     * Filled by the host callback passed to startPayment, so it shows exactly what the host was
     * told and when.
     */
    private val results = mutableListOf<PaymentResult>()
    /**
     * Set by open(); any helper that reads it before open() throws.
     */
    private lateinit var page: PaymentActivity
    /**
     * Saved with createCardToken by tests that need a stored card; its last four digits are what
     * the receipt's "**4242" check expects.
     */
    private val card = CardInputModel("4242424242424242", "12", "30", "123", "A B", "A", "B", "+852 91234567")

    @Before
    fun setUp() {
        // ORD-1 is open()'s default order; its 6000.0 is the amount the pay button and the receipt
        // must show.
        gateway.start().order("ORD-1", 6000.0)
        // No WeChat id and no Google config here, so those wallets stay off the page unless a test
        // sets them.
        WonderPayment.paymentConfig = PaymentConfig("app-1", "cus-1", "demo", PaymentEnv.STAGING)
        // WonderPayment is shared across tests, so the flag is cleared whatever an earlier test
        // left behind.
        WonderPayment.isPaying = false
    }

    @After
    fun tearDown() = gateway.stop()

    // Opens the page through the SDK's own call, as a host would, and waits for its lists.
    private fun open(style: DisplayStyle, order: String = "ORD-1", showResult: Boolean = true) {
        // Set before startPayment so the page reads this style and showResult when it is created.
        WonderPayment.uiConfig = UIConfig(displayStyle = style, showResult = showResult)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        WonderPayment.startPayment(host, PaymentIntent(6000.0, "HKD", order)) { results += it }
        // Takes the intent that startPayment fired from the host's shadow and runs the real
        // PaymentActivity through create, start and resume.
        page = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The add-card row shows only once the page has loaded its sections.
        await { views(R.id.ll_add_card).isNotEmpty() }
        // With saved cards on screen, also waits for an iv_select view inside the card list before
        // any test clicks pay.
        if (cards() > 0) await { views(R.id.iv_select, view(R.id.rv_card_list)).isNotEmpty() }
    }

    /**
     * Polls for up to 10 s, idling the main looper each round, and returns the first result that
     * is neither null nor false. A Boolean predicate therefore waits until it turns true, while
     * await { views(x).singleOrNull() } returns the view once exactly one is shown. On timeout,
     * check throws IllegalStateException("timed out").
     */
    private fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs main-thread work posted since the last round, including results posted back
            // from background calls.
            shadowOf(Looper.getMainLooper()).idle()
            // false means "not yet" only for Boolean lambdas; for any other type only null does.
            what()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives background threads time to finish their network calls.
            Thread.sleep(5)
        }
    }

    // The shown views with this id, in the page or the given view.
    private fun views(id: Int, root: View = page.window.decorView): List<View> {
        // Idling first makes freshly posted layout and binding work visible to the search below.
        shadowOf(Looper.getMainLooper()).idle()
        // isShown is false when the view or any ancestor is not visible, so hidden sections are
        // not counted.
        return all(root).filter { it.id == id && it.isShown }
    }

    /**
     * Pre-order walk: a parent comes before its children and siblings keep layout order, which
     * lets the section-order check read positions from this list.
     */
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single() throws when the id shows zero times or more than once, so each use also asserts
     * uniqueness.
     */
    private fun view(id: Int, root: View = page.window.decorView) = views(id, root).single()

    private fun text(id: Int, root: View = page.window.decorView) = (view(id, root) as TextView).text.toString()

    /**
     * One tv_last_number shows per saved card row.
     */
    private fun cards() = views(R.id.tv_last_number).size

    /**
     * Limited to the method list, so tv_name views elsewhere on the page are not counted.
     */
    private fun methods() = views(R.id.tv_name, view(R.id.rv_method_list)).map { (it as TextView).text.toString() }

    /**
     * The label comes from CardIconProvider.labelResIds keyed by the type string; !! throws for a
     * type that has no label.
     */
    private fun labels(vararg types: PayType) = types.map { page.getString(CardIconProvider.labelResIds[it.type]!!) }

    /**
     * tv_payment_type shows only on the result page.
     */
    private fun success() = await { views(R.id.tv_payment_type).isNotEmpty() }

    /**
     * Expiry is typed as four digits, and the phone number is typed without its dialing code,
     * which is picked separately.
     */
    private fun fillCard(number: String) {
        val fields = mapOf(R.id.et_card_number to number, R.id.et_expiry_date to "1230", R.id.et_cvv to "123",
            R.id.et_first_name to "Ann", R.id.et_last_name to "Lee", R.id.et_phone_number to "91234567")
        fields.forEach { (id, value) -> (view(id) as EditText).setText(value) }
    }

    @Test
    fun bothStylesOfferMethodsAndCardsThenPayASavedCardOnRetryAndShowTheReceipt() {
        // Saved once before the loop, so each style must show exactly 1 card.
        PaymentApiClient.createCardToken(card)
        // Both passes pay ORD-1, which is why two reports are expected after the loop.
        for (style in DisplayStyle.entries) {
            // Without a WeChat id, a Google config or an Alipay app those wallets are left out.
            WonderPayment.paymentConfig = PaymentConfig("app-1", "cus-1", "demo", PaymentEnv.STAGING,
                wechatAppId = if (style == DisplayStyle.CONFIRM) "wx-1" else null)
            // Opens a fresh page for each style.
            open(style)
            val wallets = listOf(PayType.UNIONPAY_WALLET, PayType.OCTOPUS, PayType.FPS, PayType.PAYME)
            // Four wallets always show, and WeChat joins them only in CONFIRM, where a WeChat id
            // is set; both sides are sorted because only the set of methods is checked.
            assertEquals(labels(*(if (style == DisplayStyle.CONFIRM) wallets + PayType.WECHAT else wallets).toTypedArray()).sorted(), methods().sorted())
            assertEquals(1, cards())
            // Sections stand in the order of their tags: the card list leads only in the confirm style.
            val sections = all(view(R.id.rv_home)).map { it.id }.filter { it == R.id.rv_method_list || it == R.id.ll_payment_card }
            // The pre-order ids, filtered to the two sections, give their on-screen order.
            assertEquals(if (style == DisplayStyle.CONFIRM) listOf(R.id.ll_payment_card, R.id.rv_method_list) else listOf(R.id.rv_method_list, R.id.ll_payment_card), sections)

            // The button that pays shows the amount, whichever style shows it.
            assertEquals(page.getString(R.string.pay) + " " + AmountFormatter.format(6000.0, "HKD"), text(R.id.tv_pay))
            // A declined card shows the error in the banner; retry charges the same card.
            gateway.card = GatewayStub.Card.DECLINED
            // With the gateway declining, the pay tap must end in the error banner.
            view(R.id.tv_pay).performClick()
            // Waits until exactly one error message shows; its text must contain "05".
            assertTrue(await { views(R.id.tv_error_msg).singleOrNull() }.let { (it as TextView).text.contains("05") })
            gateway.card = GatewayStub.Card.PAID
            // The gateway now approves, so the retry succeeds only if it charges the same saved
            // card again.
            view(R.id.tv_retry).performClick()
            success()
            assertEquals(AmountFormatter.format(6000.0, "HKD"), text(R.id.tv_amount))
            // The method line masks the number down to its last four digits.
            assertTrue(text(R.id.tv_payment_method).endsWith("**4242"))
            // With showResult on, the host is told nothing while the receipt is on screen.
            assertEquals(listOf<PaymentResult>(), results)
        }
        // The large amount was reported, once per payment.
        await { synchronized(gateway) { gateway.reports.map { it.getString("level") } == listOf("Gray", "Gray") } }

        // The receipt: a bad address is refused, a good one goes to the mail app; the PDF is saved.
        (view(R.id.et_email_receipt) as EditText).setText("not-an-address")
        // The badly formed address must produce one shown error and start nothing.
        view(R.id.iv_send_email).performClick()
        assertEquals(1, views(R.id.tv_email_receipt_error).size)
        (view(R.id.et_email_receipt) as EditText).setText("ann@example.com")
        view(R.id.iv_send_email).performClick()
        assertEquals(0, views(R.id.tv_email_receipt_error).size)
        // The mail app is reached through a chooser, so the SENDTO intent is the chooser's
        // EXTRA_INTENT.
        val mail = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "ann@example.com", mail.action to mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // The mail body carries the reference number shown on the receipt.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(text(R.id.tv_ref_number)))
        view(R.id.bt_download_pdf).performClick()
        // The toast text after " to " is the path of the saved file, written through
        // ShadowPdfDocument.
        assertTrue(File(ShadowToast.getTextOfLatestToast().substringAfter(" to ")).exists())

        // Back after success reports it without asking.
        page.onBackPressed()
        // Completed reaches the host exactly once, on leaving, with no confirm dialog in between.
        assertEquals(listOf<PaymentResult>(PaymentResult.Completed), results)
        assertTrue(page.isFinishing)
    }

    @Test
    fun preAuthOnlyOrderOffersCreditCardsOnly() {
        // Two saved cards; the second becomes a debit card in the gateway's own token record.
        PaymentApiClient.createCardToken(card)
        val debit = PaymentApiClient.createCardToken(card)
        // Only the gateway's copy changes, so the page learns the card type from its token fetch.
        synchronized(gateway) { gateway.tokens[debit.token]!!.getJSONObject("credit_card").put("card_type", "debit") }
        // Only a credit card may appear for this pre-auth-only order, and no other method at all.
        gateway.order("ORD-P", 6000.0, preAuthOnly = true)
        open(DisplayStyle.ONE_CLICK, "ORD-P")
        assertEquals(1, cards())
        assertEquals(listOf<String>(), methods())
        // The pre-auth hint must be shown alongside the lone card.
        assertEquals(1, views(R.id.tv_preauth_hint).size)
        // The banner's advertisement opens its link on a tap.
        BannerView(page, AdvertiseModel("ad-1", null, null, "Banner", "Image", null, "https://ads.example/offer", null, null, null)).performClick()
        // The link opens as the data URI of the next started activity.
        assertEquals("https://ads.example/offer", shadowOf(page).nextStartedActivity.dataString)
        // The saved card is charged as a pre-authorisation.
        view(R.id.tv_pay).performClick()
        success()
        // The first transaction on ORD-P must be of type PreAuth, not a sale.
        assertEquals("PreAuth", synchronized(gateway) { gateway.orders["ORD-P"]!!.getJSONArray("transactions").getJSONObject(0).getString("type") })
    }

    @Test
    fun newCardFormShowsErrorsPicksADialingCodeAndPaysSavedAfterADeclinedUnsavedTry() {
        // FPS is picked first so the last check can show that the new card, not FPS, is charged.
        open(DisplayStyle.CONFIRM)
        val fps = views(R.id.tv_name, view(R.id.rv_method_list)).first { (it as TextView).text == labels(PayType.FPS).single() }
        // Climbs from the label to the list's direct child, the row itself, and clicks that.
        generateSequence(fps) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        view(R.id.ll_add_card).performClick()
        // Submitting an empty form must show the required error under the card number.
        view(R.id.tv_pay).performClick()
        assertEquals(page.getString(R.string.required), text(R.id.tv_card_number_error))
        // Differs from the valid test number only in its last digit and must be refused with
        // card_number_error.
        fillCard("4242 4242 4242 4241")
        view(R.id.tv_pay).performClick()
        assertEquals(page.getString(R.string.card_number_error), text(R.id.tv_card_number_error))

        view(R.id.ll_dialing_code).performClick()
        // The dialing-code picker is a fragment, so it is found through the fragment manager.
        val dialog = await { page.supportFragmentManager.fragments.filterIsInstance<DialingCodeDialog>().singleOrNull() }
        // The dialog's window exists only after the fragment shows, hence the null-safe chain and
        // the wait for its rows.
        val rows = await { dialog.dialog?.window?.decorView?.let { views(R.id.tv_code, it) }?.takeIf { it.isNotEmpty() } }
        // Clicks the +65 row, which must set the shown code and a flag image.
        generateSequence(rows.first { (it as TextView).text == "+65" }) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        assertEquals("+65", text(R.id.tv_phone_code))
        assertTrue((view(R.id.iv_flag) as ImageView).drawable != null)

        fillCard("4242424242424242")
        // Toggles the save box so that this try is the unsaved one; after the decline the gateway
        // must hold no token.
        view(R.id.cb_save_hint).performClick()
        gateway.card = GatewayStub.Card.DECLINED
        view(R.id.tv_pay).performClick()
        await { views(R.id.tv_error_msg).singleOrNull() }
        assertEquals(0, synchronized(gateway) { gateway.tokens.size })
        // Saved on the next try, the new card is charged, not the method picked before the form.
        gateway.card = GatewayStub.Card.PAID
        // Moves the main looper's clock on by one second, running any delayed tasks due in that
        // time before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Toggles the save box back so this try saves the card.
        view(R.id.cb_save_hint).performClick()
        view(R.id.tv_pay).performClick()
        success()
        val charges = synchronized(gateway) { gateway.orders["ORD-1"]!!.getJSONArray("transactions") }
        // The declined try went as a raw credit_card and the saved retry as a payment_token; no
        // FPS charge appears.
        assertEquals(listOf("credit_card", "payment_token"), (0 until charges.length()).map { charges.getJSONObject(it).getString("payment_method") })
    }

    @Test
    fun cardSavedThroughItsThreeDsPageIsThenCharged() {
        // Set before opening so the first charge of the new card asks for 3-D Secure.
        gateway.card = GatewayStub.Card.THREE_DS
        open(DisplayStyle.ONE_CLICK)
        view(R.id.ll_add_card).performClick()
        fillCard("4242424242424242")
        view(R.id.tv_pay).performClick()
        // The verification page shows as a WebViewDialog.
        val verify = await { ShadowDialog.getLatestDialog() as? WebViewDialog }
        // The pay attempt created exactly one token; single() fails otherwise.
        val token = synchronized(gateway) { gateway.tokens.keys.single() }
        gateway.card = GatewayStub.Card.PAID
        // Settles the token and approves the card before the return URL is sent, so the page sees
        // a finished verification.
        gateway.settle(true, token)
        // Hands the return URL, gateway URL plus "/en" plus SUCCESS_RETURN_PATH, to the web view's
        // client as if the page had navigated there.
        shadowOf(verify.webView).webViewClient.shouldOverrideUrlLoading(verify.webView, "${gateway.url}/en${PaymentApiClient.SUCCESS_RETURN_PATH}")
        success()
        // The verified card must become the default payment method.
        await { (PaymentApiClient.fetchDefaultPaymentMethod()?.data as? PaymentTokenModel)?.token == token }
        val charge = synchronized(gateway) { gateway.orders["ORD-1"]!!.getJSONArray("transactions").getJSONObject(0) }
        // The order is charged by token, not by raw card details.
        assertEquals("payment_token", charge.getString("payment_method"))
    }

    @Test
    fun backAsksToConfirmAndWithoutShowResultTheHostGetsTheResult() {
        open(DisplayStyle.ONE_CLICK)
        // The close button opens a ConfirmDialog; its confirm button keeps the page open.
        view(R.id.ib_close).performClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<View>(R.id.bt_confirm).performClick()
        assertFalse(page.isFinishing)
        // Back opens the same dialog; its back button leaves with Canceled.
        page.onBackPressed()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<View>(R.id.bt_back).performClick()
        assertEquals(listOf<PaymentResult>(PaymentResult.Canceled), results)
        assertTrue(page.isFinishing)

        // The host's list is cleared so the second part counts only its own result.
        results.clear()
        PaymentApiClient.createCardToken(card)
        // With showResult off there is no receipt: the host gets Completed directly and the page
        // finishes.
        open(DisplayStyle.ONE_CLICK, showResult = false)
        view(R.id.tv_pay).performClick()
        assertEquals(PaymentResult.Completed, await { results.singleOrNull() })
        assertTrue(page.isFinishing)
    }
}
