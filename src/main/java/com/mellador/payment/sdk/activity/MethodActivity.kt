/*
 * Shows the details screen for one payment method passed in the launching intent, using the SDK's
 * UI colours and locale, and for ALIPAY_HK lets the user turn password-less auto debit on or off.
 * onCreate builds the views with both buttons hidden. loadAutoDebitStatus then fetches the rules
 * and saved tokens in the background and may reveal one of the two buttons. Enabling goes through
 * AlipayHandler and onEnableResult, and unbinding deletes the stored token through
 * PaymentApiClient. paymentToken and the two button visibilities are shared state that each result
 * path updates together, and every background result checks isDestroyed before touching the views.
 */
package com.mellador.payment.sdk.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.handler.AlipayHandler
import com.mellador.payment.sdk.handler.PaymentHandler
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.model.TokenType
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.utils.DelayedExecutor
import com.mellador.payment.sdk.utils.ViewStyler
import com.mellador.payment.sdk.view.AlertErrorInfoDialog
import com.mellador.payment.sdk.view.LoadingDialog

/**
 * 支付方式详情
 */
class MethodActivity : AppCompatActivity() {
    /**
     * Read from the "method" extra in onCreate; it must be set before initViews, which uses its
     * type to look up the icon and label maps.
     */
    private lateinit var payType: PayType
    /**
     * Only assigned for ALIPAY_HK in loadAutoDebitStatus; enableAutoDebit casts it to
     * AlipayHandler.
     */
    private var handler: PaymentHandler? = null

    private lateinit var smallLoading: LoadingDialog
    /**
     * Token currently bound for auto debit, or null when there is none; unbindToken does nothing
     * while it is null.
     */
    private var paymentToken: PaymentTokenModel? = null

    private lateinit var btEnable: Button
    private lateinit var btUnbind: Button

    /**
     * Wraps the base context with the locale from the payment config, so every string resource on
     * this screen resolves in the SDK's chosen language instead of the device default.
     */
    override fun attachBaseContext(newBase: Context) {
        val wrapContext = newBase.createConfigurationContext(newBase.resources.configuration.apply {
            setLocale(WonderPayment.paymentConfig.locale)
        })
        super.attachBaseContext(wrapContext)
    }

    /**
     * 解綁
     */
    private fun unbindToken() {
        // Captured as a local, so the background call deletes the token that was bound when unbind
        // was tapped.
        val model = paymentToken ?: return
        smallLoading.show()
        DelayedExecutor.execute(object : DelayedExecutor.TaskCallback<Boolean> {
            override fun load(): Boolean {
                return PaymentApiClient.deletePaymentToken(model.token)
            }

            // On a false or null result the loading dialog is dismissed but the buttons and token
            // stay as they were, so the user can tap unbind again.
            override fun onResult(result: Boolean?) {
                // Skips UI work if the activity was destroyed while the request ran, so the
                // loading dialog is not dismissed here in that case.
                if (isDestroyed) return
                smallLoading.dismiss()
                if (result == true) {
                    paymentToken = null
                    // 显示开通按钮
                    btEnable.visibility = View.VISIBLE
                    btUnbind.visibility = View.GONE
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_method)
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(true)
            .init()
        // The cast throws if the extra is missing or is not a PayType.
        payType = intent.getSerializableExtra("method") as PayType
        initViews()
        loadAutoDebitStatus()
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        smallLoading = LoadingDialog(this)

        val root = findViewById<LinearLayout>(R.id.ll_root)
        val line = findViewById<View>(R.id.v_line)
        val backIcon = findViewById<ImageButton>(R.id.ib_back)
        val payTypeView = findViewById<TextView>(R.id.tv_type_name)
        val payTypeIconView = findViewById<ImageView>(R.id.iv_type_icon)
        val payWithView = findViewById<TextView>(R.id.tv_pay_with)
        val payWithDescView = findViewById<TextView>(R.id.tv_pay_with_desc)
        val poweredView = findViewById<TextView>(R.id.tv_power_bottom)
        btEnable = findViewById(R.id.bt_enable)
        btUnbind = findViewById(R.id.bt_unbind)

        // 设置解绑和启用的点击事件
        btEnable.setOnClickListener { enableAutoDebit() }
        btUnbind.setOnClickListener { unbindToken() }

        // 初始状态隐藏两个按钮，等待后续加载
        btEnable.visibility = View.GONE
        btUnbind.visibility = View.GONE

        // 使用 ViewStyler 样式化按钮
        ViewStyler.stylePrimary(btEnable)
        ViewStyler.styleSecondary(btUnbind)

        // Null when the map has no entry for this type. The button text then gets an empty name,
        // and the title views keep their layout text.
        val payTypeName = CardIconProvider.labelResIds[payType.type]?.let { resources.getString(it) }
        // Replaces the literal "%s" placeholder rather than calling String.format. For example, a
        // label "X" turns a template "Enable %s" into "Enable X".
        btEnable.text = resources.getString(R.string.enable_password_less).replace("%s", payTypeName ?: "")

        ViewStyler.styleRoot(root)
        backIcon.setColorFilter(WonderPayment.uiConfig.primaryButtonBackground)
        val titleView = findViewById<TextView>(R.id.tv_title)
        titleView.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        poweredView.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        payTypeView.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        payWithView.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        payWithDescView.setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        line.setBackgroundColor(WonderPayment.uiConfig.dividerColor)

        backIcon.setOnClickListener { finish() }

        CardIconProvider.iconResIds[payType.type]?.let {
            payTypeIconView.setImageResource(it)
        }
        payTypeName?.let {
            payTypeView.text = it
            payWithView.text = String.format(resources.getString(R.string.paying_with), it)
            payWithDescView.text = String.format(resources.getString(R.string.paying_with_desc), it)
        }
    }

    /**
     * 加载自动扣款状态
     */
    private fun loadAutoDebitStatus() {
        // Auto debit is only offered for ALIPAY_HK; other methods keep both buttons hidden.
        if (payType != PayType.ALIPAY_HK) return
        handler = AlipayHandler(this, true)

        // The runner fetches the method rules and the auto-debit tokens, then hands both to
        // onResult.
        DelayedExecutor.execute(object : DelayedExecutor.TaskRunner<Map<String, List<String>>?, List<PaymentTokenModel>?> {
            override fun run(): Map<String, List<String>>? {
                return PaymentApiClient.fetchPaymentMethodRules()
            }

            override fun loadTokens(): List<PaymentTokenModel>? {
                return PaymentApiClient.fetchPaymentTokens(TokenType.ALIPAY_AUTO_DEBIT)
            }

            override fun onResult(rules: Map<String, List<String>>?, tokens: List<PaymentTokenModel>?) {
                handleStatus(rules, tokens)
            }

            private fun handleStatus(
                rules: Map<String, List<String>>?,
                tokens: List<PaymentTokenModel>?
            ) {
                if (isDestroyed) return
                // If either fetch returns null, both buttons stay hidden and no error is shown.
                if (rules == null || tokens == null) return
                // If there is no "auto_debit" rule list, or this method is not listed in it, both
                // buttons also stay hidden.
                val autoDebit = rules["auto_debit"] ?: return
                if (autoDebit.contains(PayType.ALIPAY_HK.type)) {
                    // 支付宝支持自动扣款
                    if (tokens.isEmpty()) {
                        paymentToken = null
                        // 显示开通按钮
                        btEnable.visibility = View.VISIBLE
                        btUnbind.visibility = View.GONE
                    } else {
                        // Only the first token is kept, and unbinding deletes only that one.
                        paymentToken = tokens[0]
                        // 显示解绑按钮
                        btEnable.visibility = View.GONE
                        btUnbind.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * 启用自动扣款
     */
    private fun enableAutoDebit() {
        // The enable button is only shown for ALIPAY_HK, where handler has been set, so the cast
        // below depends on this guard.
        if (payType != PayType.ALIPAY_HK) return
        (handler as AlipayHandler).addToken(this, true) { token, error ->
            onEnableResult(token, error)
        }
    }

    /**
     * 启用自动扣款结果
     */
    private fun onEnableResult(token: PaymentTokenModel?, error: PayException?) {
        if (isDestroyed) return

        // An error takes priority over a token. The dialog shows the code, the message and a retry
        // hint on separate lines.
        if (error != null) {
            val title = resources.getString(R.string.unable_process)
            val content = "${error.errorCode}\n${error.errorMsg}\n${resources.getString(R.string.please_try_again)}"
            AlertErrorInfoDialog.show(this, title, content)
        } else if (token != null) {
            paymentToken = token
            // 更新按钮状态
            btEnable.visibility = View.GONE
            btUnbind.visibility = View.VISIBLE
        }
    }
}
