/*
 * Drives PaymentController and WonderPayment.pay through each payment method against a GatewayStub
 * under Robolectric. It checks the PaymentResult each flow reports and what the gateway records.
 * Each test calls pay() and then reads the single outcome through result() or failure(). Both of
 * these wait on the main looper, where callbacks are posted. Dialogs, WebView navigations and
 * activity results are driven by hand, standing in for the user, the page and other apps.
 * DelayedExecutor's background pool is swapped for FastPool before each test and restored
 * afterwards, so polling takes milliseconds.
 */
package com.mellador.payment.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.mellador.payment.sdk.handler.GooglePayHandler
import com.mellador.payment.sdk.handler.WechatPayHandler
import com.mellador.payment.sdk.model.CardInputModel
import com.mellador.payment.sdk.model.GoogleConfig
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentConfig
import com.mellador.payment.sdk.model.PaymentEnv
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.model.PaymentMethod
import com.mellador.payment.sdk.model.PaymentMode
import com.mellador.payment.sdk.model.PaymentResult
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.stubs.GatewayStub
import com.mellador.payment.sdk.utils.ActivityListenUtil
import com.mellador.payment.sdk.utils.DelayedExecutor
import com.mellador.payment.sdk.view.AutoDebitDialog
import com.mellador.payment.sdk.view.OctopusAdjustmentDialog
import com.mellador.payment.sdk.view.WebViewDialog
import com.unionpay.UPPayAssistEx
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import sun.misc.Unsafe
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * JUnit makes a new instance for each test, so gateway, results and fastPool, with settleBeforeRun
 * back at 0, start fresh every time.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentControllerTest {
    private val gateway = GatewayStub()
    private val results = mutableListOf<PaymentResult>()
    private lateinit var activity: FragmentActivity
    /**
     * 4242424242424242 passes AmountFormatter's Luhn check; the card tests reuse this card and set
     * gateway.card to choose the outcome.
     */
    private val card = CardInputModel("4242424242424242", "12", "30", "123", "A B", "A", "B", "12345678", false)

    // The controller polls once a second; this pool counts those seconds as 20 ms each, and
    // settles the gateway's pending payments just before a polling task's run number settleBeforeRun.
    private inner class FastPool : ScheduledThreadPoolExecutor(2, { r -> Thread(r).apply { isDaemon = true } }) {
        // A value of 0 never matches, since the first run already makes runs 1, so nothing is
        // settled unless a test sets this.
        var settleBeforeRun = 0
        override fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit): ScheduledFuture<*> {
            // Counted for each scheduled task, so each payment's polling counts from 1.
            var runs = 0
            val run = Runnable { if (++runs == settleBeforeRun) gateway.settle(true); command.run() }
            // For example, a 1-second period becomes 20 ms before the first run and 20 ms between
            // runs.
            return super.scheduleWithFixedDelay(run, initialDelay * 20, delay * 20, TimeUnit.MILLISECONDS)
        }
    }
    private val fastPool = FastPool()

    /**
     * The object's val pool is a final static field, which Field.set refuses to change, so it is
     * read and written through Unsafe at its static base and offset.
     */
    private val poolField = DelayedExecutor::class.java.getDeclaredField("pool")
    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    /**
     * The let touches DelayedExecutor first, so the object is initialised and pool holds the real
     * executor before it is saved.
     */
    private val slowPool = DelayedExecutor.let { unsafe.getObject(unsafe.staticFieldBase(poolField), unsafe.staticFieldOffset(poolField)) }

    @Before
    fun setUp() {
        // FastPool is installed before anything is scheduled, so every poll in the test runs on
        // it.
        unsafe.putObject(unsafe.staticFieldBase(poolField), unsafe.staticFieldOffset(poolField), fastPool)
        gateway.start().order("ORD-1", 100.0)
        WonderPayment.paymentConfig = PaymentConfig(
            "app-1", "cus-1", "demo", PaymentEnv.STAGING, wechatAppId = "wx-1",
            googleConfig = GoogleConfig("HK", "HKD", "m-1", "Shop")
        )
        // WonderPayment is global, and a call made while isPaying is true is ignored, so state
        // left by an earlier test cannot cause this test's first pay to be ignored.
        WonderPayment.isPaying = false
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        gateway.stop()
        // Puts the real pool back for any code that runs after this class.
        unsafe.putObject(unsafe.staticFieldBase(poolField), unsafe.staticFieldOffset(poolField), slowPool)
    }

    /**
     * With no modes the list is empty; the default amount of 100.0 and ORD-1 match the order setUp
     * creates on the gateway.
     */
    private fun intent(vararg modes: PaymentMode, amount: Double = 100.0) =
        PaymentIntent(amount, "HKD", "ORD-1", supportedPaymentModes = modes.toList())

    /**
     * Returns the controller so a test can read paymentDetail or feed it activity results; every
     * result it reports is added to results.
     */
    private fun pay(type: PayType, data: Any? = null, intent: PaymentIntent = intent()) =
        PaymentController(intent) { results += it }.also { it.pay(activity, PaymentMethod(type, data)) }

    // Runs the main looper, where background work posts back, until what() gives a value.
    private fun <T> await(what: () -> T?): T {
        // Each pass first runs whatever background work has posted to the main looper, then
        // checks, retrying every 5 ms for up to 10 s; running out throws IllegalStateException
        // with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * Clearing after taking the first result stops it from answering the next assertion in the
     * same test.
     */
    private fun result() = await { results.firstOrNull() }.also { results.clear() }

    /**
     * Any result other than Failed throws ClassCastException and fails the test.
     */
    private fun failure() = (result() as PaymentResult.Failed).error

    /**
     * Reads while holding the gateway's monitor; optJSONObject gives null for index -1, so with no
     * transaction yet this returns null and await keeps waiting.
     */
    private fun lastTransaction(): JSONObject? = synchronized(gateway) {
        gateway.orders["ORD-1"]!!.getJSONArray("transactions").let { it.optJSONObject(it.length() - 1) }
    }

    /**
     * Still returns a dialog after it is dismissed, until another one is shown, so a test that
     * opens a second dialog must skip the first.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog()

    @Test
    fun newCardPaysOrIsDeclined() {
        val controller = pay(PayType.CREDIT_CARD, card)
        assertEquals(PaymentResult.Completed, result())
        assertEquals(true, controller.paymentDetail?.success)

        // From here on, the stub declines card payments for the rest of this test.
        gateway.card = GatewayStub.Card.DECLINED
        pay(PayType.CREDIT_CARD, card)
        val error = failure()
        assertEquals("05" to "Do not honour", error.errorCode to error.errorMsg)
    }

    @Test
    fun savedCardPreAuthorisesWhenTheModesAskForIt() {
        // Tokenises the card first, so the payment uses a saved token instead of card data.
        val token = PaymentApiClient.createCardToken(card)
        pay(PayType.CREDIT_CARD, token, intent(PaymentMode.SALE, PaymentMode.PRE_AUTH))
        assertEquals(PaymentResult.Completed, result())
        // With PRE_AUTH among the modes, the recorded transaction has type PreAuth and is paid by
        // payment_token.
        assertEquals("payment_token" to "PreAuth", lastTransaction()!!.let { it.getString("payment_method") to it.getString("type") })
    }

    @Test
    fun threeDsPageReturnsThenTheResultIsPolled() {
        // The stub now asks for 3-D Secure, so pay() opens a WebViewDialog on the verification
        // page.
        gateway.card = GatewayStub.Card.THREE_DS
        pay(PayType.CREDIT_CARD, card)
        val closed = await { latestDialog() as? WebViewDialog }
        // A page that closes itself ends the payment as the user's close does.
        shadowOf(closed.webView).webChromeClient.onCloseWindow(closed.webView)
        assertEquals(PaymentResult.Canceled, result())
        // isPaying back at false is what lets the second pay below start.
        assertFalse(WonderPayment.isPaying)

        pay(PayType.CREDIT_CARD, card)
        // getLatestDialog still returns the closed page until the new one shows, so that page is
        // skipped by identity.
        val page = await { (latestDialog() as? WebViewDialog)?.takeIf { it !== closed } }
        // The page loads the gateway's 3-D Secure URL for the transaction just created.
        assertEquals("${gateway.url}/3ds/${lastTransaction()!!.getString("uuid")}", shadowOf(page.webView).lastLoadedUrl)
        // Settled before the return, so the poll that follows finds the payment done.
        gateway.settle(true)
        // The /en prefix does not matter, because WebViewDialog matches the return path with
        // contains().
        shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, "${gateway.url}/en${PaymentApiClient.SUCCESS_RETURN_PATH}")
        assertEquals(PaymentResult.Completed, result())
        // Reaching the success path closes the page through close(true).
        assertFalse(page.isShowing)
    }

    @Test
    fun pendingPaymentTimesOutAfter20PollsUnlessTheLastPollEndsIt() {
        // Nothing settles this FPS payment, so polling runs out.
        pay(PayType.FPS)
        assertEquals("Timeout", failure().errorMsg)

        // Settled just before the 21st poll: that poll's result is the only one.
        fastPool.settleBeforeRun = 21
        pay(PayType.FPS)
        await { results.firstOrNull() }
        // 100 ms is five 20 ms periods, which gives any further poll time to post a second result
        // before the list is checked.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PaymentResult.Completed), results)
    }

    @Test
    fun paymeOpensItsWalletAndIsPolled() {
        pay(PayType.PAYME)
        // Returns once the transaction exists, that is, after the controller has reached the
        // gateway.
        val uuid = await { lastTransaction() }.getString("uuid")
        gateway.settle(true)
        assertEquals(PaymentResult.Completed, result())
        // The wallet is opened with ACTION_VIEW on a link that carries the transaction uuid.
        val wallet = shadowOf(activity).nextStartedActivity
        assertTrue(wallet.action == Intent.ACTION_VIEW && wallet.dataString!!.contains(uuid))
    }

    @Test
    fun octopusAsksToAcceptTheAdjustedAmount() {
        // 100.05 is not a whole 10-cent step; the 100.1 asserted below is that amount rounded up
        // to one decimal.
        pay(PayType.OCTOPUS, intent = intent(amount = 100.05))
        // Back turns down the new amount, which cancels the payment.
        await { latestDialog() as? OctopusAdjustmentDialog }.findViewById<View>(R.id.bt_back)!!.performClick()
        assertEquals(PaymentResult.Canceled, result())

        pay(PayType.OCTOPUS, intent = intent(amount = 100.05))
        await { latestDialog() as? OctopusAdjustmentDialog }.findViewById<View>(R.id.bt_confirm)!!.performClick()
        // Exact match with delta 0.0: the gateway records the adjusted amount, not 100.05.
        assertEquals(100.1, await { lastTransaction() }.getDouble("amount"), 0.0)
        gateway.settle(true)
        assertEquals(PaymentResult.Completed, result())
    }

    @Test
    fun unionPayAnswerReachesAPaymentStartedWithoutThePage() {
        for (answer in listOf("cancel", "success")) {
            // Cleared each round, so the await waits for this round's order info.
            UPPayAssistEx.lastOrderInfo = null
            WonderPayment.pay(activity, intent(), PaymentMethod(PayType.UNIONPAY_WALLET)) { results += it }
            // The order info passed to UPPayAssistEx is the transaction uuid.
            assertEquals(await { UPPayAssistEx.lastOrderInfo }, lastTransaction()!!.getString("uuid"))
            // A second call while it runs is ignored, and the running payment keeps its result.
            WonderPayment.pay(activity, intent(), PaymentMethod(PayType.FPS)) { results += it }
            gateway.settle(true)
            // The UnionPay answer arrives as the result of request 10 through ActivityListenUtil,
            // with pay_result set to "cancel" in the first round and "success" in the second.
            ActivityListenUtil.dispatchActivityResult(activity.supportFragmentManager, 10, Activity.RESULT_OK, Intent().putExtra("pay_result", answer))
            // "cancel" maps to Canceled; "success", with the payment settled, maps to Completed.
            assertEquals(if (answer == "cancel") PaymentResult.Canceled else PaymentResult.Completed, result())
        }
    }

    @Test
    fun wechatResultIsHandedBackFromTheEntryActivity() {
        // Registers a package named com.tencent.mm, with a signature, on the shadow package
        // manager, so the WeChat app counts as installed.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature("00"))
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
        for (code in listOf(-2, 0)) {
            pay(PayType.WECHAT)
            // Waits for the handler, so the result passed below has one to reach.
            await { WechatPayHandler.instance }
            gateway.settle(true)
            // Feeds the result code as the entry activity would: 0 gives Completed and -2 gives
            // Canceled.
            WonderPayment.onWechatPayResult(code)
            assertEquals(if (code == 0) PaymentResult.Completed else PaymentResult.Canceled, result())
        }
    }

    @Test
    fun googlePayRequestAndTokenGoToTheGateway() {
        AutoResolveHelper.lastTask = null
        // Both visa and unionpay are asked for, but the request built from them allows only VISA.
        val supportCards = mapOf("supportCards" to listOf("visa", "unionpay"))
        var controller = pay(PayType.GOOGLE_PAY, supportCards)
        await { AutoResolveHelper.lastTask }
        val method = JSONObject(AutoResolveHelper.lastRequest!!).getJSONArray("allowedPaymentMethods").getJSONObject(0)
        assertEquals("[\"VISA\"]", method.getJSONObject("parameters").getJSONArray("allowedCardNetworks").toString())
        // The tokenisation key is the gateway's Google Pay public key for merchant m-1, taken from
        // setUp's GoogleConfig.
        assertEquals(PaymentApiClient.fetchGooglePayPublicKey("m-1"),
            method.getJSONObject("tokenizationSpecification").getJSONObject("parameters").getString("publicKey"))
        // A cancelled sheet goes straight to the controller and ends as Canceled.
        controller.onActivityResult(GooglePayHandler.REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertEquals(PaymentResult.Canceled, result())

        AutoResolveHelper.lastTask = null
        controller = pay(PayType.GOOGLE_PAY, supportCards)
        await { AutoResolveHelper.lastTask }
        // The smallest PaymentData JSON that still carries a token.
        val sheet = """{"paymentMethodData":{"tokenizationData":{"token":"gp-token"}}}"""
        controller.onActivityResult(GooglePayHandler.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, sheet))
        assertEquals(PaymentResult.Completed, result())
        // The gateway transaction is recorded as paid by google_pay.
        assertEquals("google_pay", lastTransaction()!!.getString("payment_method"))
    }

    @Test
    fun alipayAppFlowReportsTheSdkStatus() {
        pay(PayType.ALIPAY)
        // The Alipay app flow ends as Failed with errorCode 5000.
        assertEquals("5000", failure().errorCode)
    }

    @Test
    fun alipayHkPaysWithTheSavedAgreement() {
        // Settling with the agreement token before paying leaves a saved agreement, so the payment
        // goes through by payment_token.
        gateway.settle(true, PaymentApiClient.createAlipayToken("demo://alipay").token)
        pay(PayType.ALIPAY_HK, intent = intent(PaymentMode.SALE, PaymentMode.AUTO_DEBIT))
        assertEquals(PaymentResult.Completed, result())
        assertEquals("payment_token", lastTransaction()!!.getString("payment_method"))
    }

    @Test
    fun alipayHkChoiceDialogThenAgreementRedirectThenPays() {
        pay(PayType.ALIPAY_HK, intent = intent(PaymentMode.SALE, PaymentMode.AUTO_DEBIT))
        // With AUTO_DEBIT among the modes and no saved agreement, a choice dialog comes first;
        // enabling it opens the agreement page.
        val choice = await { latestDialog() as? AutoDebitDialog }
        choice.findViewById<View>(R.id.bt_enable)!!.performClick()
        val page = await { latestDialog() as? WebViewDialog }
        // single() throws unless the enable click created exactly one agreement token.
        val token = synchronized(gateway) { gateway.tokens.keys.single() }
        gateway.settle(true, token)
        shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, "demo://alipay?token=$token&state=success")
        assertEquals(PaymentResult.Completed, result())
        // Both the choice dialog and the page are closed once the payment completes.
        assertFalse(choice.isShowing || page.isShowing)
    }
}
