/*
 * Runs the SDK's payment screen in one of three modes, set by the "action" extra: pay an order,
 * pick a payment method for the caller, or preview saved cards and methods. The companion's start
 * functions put the order, callbacks and filter in static fields; onCreate reads them, builds the
 * views and starts background loads of the pre-auth flag, method rules, saved cards, default
 * method and an advertisement. One RecyclerView shows either the method and card lists or the card
 * entry form, and selectedMethod is the shared choice that the listeners pass to selectMethod.
 * innerCallback either shows payment results in place or reports them and closes the screen.
 */
package com.mellador.payment.sdk.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.gyf.immersionbar.ImmersionBar
import com.mellador.payment.sdk.PaymentController
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.AdvertiseModel
import com.mellador.payment.sdk.model.CardInputModel
import com.mellador.payment.sdk.model.CardType
import com.mellador.payment.sdk.model.DisplayStyle
import com.mellador.payment.sdk.model.FilterOptions
import com.mellador.payment.sdk.model.PayException
import com.mellador.payment.sdk.model.PayType
import com.mellador.payment.sdk.model.PaymentCallback
import com.mellador.payment.sdk.model.PaymentIntent
import com.mellador.payment.sdk.model.PaymentMethod
import com.mellador.payment.sdk.model.PaymentMethodCallback
import com.mellador.payment.sdk.model.PaymentMode
import com.mellador.payment.sdk.model.PaymentResult
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.model.TokenType
import com.mellador.payment.sdk.utils.DelayedExecutor
import com.mellador.payment.sdk.utils.TokenVerifier
import com.mellador.payment.sdk.utils.ViewStyler
import com.mellador.payment.sdk.utils.AmountFormatter
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.view.AlertErrorDialog
import com.mellador.payment.sdk.view.AlertInfoDialog
import com.mellador.payment.sdk.view.BannerView
import com.mellador.payment.sdk.view.CardInputView
import com.mellador.payment.sdk.view.CardListSelectView
import com.mellador.payment.sdk.view.CardListView
import com.mellador.payment.sdk.view.CardListContract
import com.mellador.payment.sdk.view.ConfirmDialog
import com.mellador.payment.sdk.view.LoadingDialog
import com.mellador.payment.sdk.view.MethodListView
import com.mellador.payment.sdk.view.MethodSelectListView
import com.mellador.payment.sdk.view.PaymentHomeAdapter
import com.mellador.payment.sdk.view.PaymentMethodView
import com.mellador.payment.sdk.view.PaymentSuccessView
import com.mellador.payment.sdk.view.PreAuthChargeDialog
import com.mellador.payment.sdk.view.WebViewDialog
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.handler.AlipayHandler
import com.mellador.payment.sdk.R

// 支付首页
internal class PaymentActivity : AppCompatActivity() {
    // 视图特征值
    private var tagHeader = 0   // 头部标题和金额
    /**
     * Each tag is paired with a view in the maps handed to rvAdapter.setSections.
     */
    private val tagAmount = 1   // 头部金额部分
    private val tagCardInput = 3    // 卡信息输入
    private val tagMethodList = 5   // 支付方式列表
    private val tagCardList = 4    // 已保存的卡（选择卡模式）
    private val tagFooter = 7   // 尾部
    private val tagBanner = 2   // 支付结果视图
    private val tagMethodAll = 6   // 已保存的卡（列表模式）

    /**
     * Set from the "action" extra in onCreate, it decides whether a choice pays, returns a method
     * to the caller or only opens a detail screen.
     */
    private var actionType = ACTION_PREVIEW    // 支付动作类型
    /**
     * Stays Canceled until innerCallback stores a result for in-page display, and handleBack
     * reports whatever is held here.
     */
    private var paymentResult: PaymentResult = PaymentResult.Canceled

    /**
     * Created only for ACTION_PAY, and replaced when the order turns out to be pre-auth only;
     * while null, its calls are skipped.
     */
    private var paymentController: PaymentController? = null

    private lateinit var smallLoading: LoadingDialog
    private lateinit var rvHome: RecyclerView
    private lateinit var headerView: View
    private lateinit var footerView: View
    private lateinit var errorView: View
    private lateinit var bannerGroup: FrameLayout
    /**
     * Kept after the ad loads so that showResult can put it back after an error view has taken the
     * banner slot.
     */
    private var bannerView: BannerView? = null

    /**
     * The concrete type is picked in initViews from the action and the display style.
     */
    private lateinit var cardListView: CardListContract
    private lateinit var methodListView: PaymentMethodView

    private lateinit var cardInputView: CardInputView

    private lateinit var flBottom: FrameLayout
    private lateinit var tvPay: TextView

    private lateinit var tvSelectPaymentMethod: TextView

    private lateinit var rvAdapter: PaymentHomeAdapter
    /**
     * Holds the keys "sales", "pre_auth" and "auto_debit", which map to method type strings, and
     * is also read by "card" for card brands and by "google_pay" for Google Pay's card list.
     */
    private var paymentMethodsMap: Map<String, List<String>>? = null  // 支付方式列表（可用）
    /**
     * Set from the queried order; when true it overrides the action's modes in isPreAuthMode and
     * isPreAuthOnly.
     */
    private var preAuthOnly: Boolean = false    // 订单是否只支持预授权
    private var selectedMethod: PaymentMethod? = null   // 选中的支付方式
    /**
     * Cleared once a card is bound, so a later return to the list keeps the new card selected.
     */
    private var pendingMethod: PaymentMethod? = null    // 输入卡信息前选中的支付方式，返回列表时恢复

    /**
     * Applies the SDK's configured locale to the base context before resources load, so every
     * getString on this screen uses that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = newBase.resources.configuration
        configuration.setLocale(WonderPayment.paymentConfig.locale)
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    /**
     * A result carrying "delete" true and a non-null "token" string removes that card from the
     * list, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 卡详情页返回结果
        data?.extras?.apply {
            // 删除卡
            val del = getBoolean("delete")
            val tk = getString("token")
            if (del && tk != null) {
                cardListView.removeCard(tk)
            }
        }
        // 第三方支付结果
        paymentController?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Goes through handleBack, so the back key and the close button behave the same way.
     */
    override fun onBackPressed() {
        handleBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init()
        // 激活动作意图
        if (intent != null) {
            // A missing extra falls back to preview.
            actionType = intent.getStringExtra("action") ?: ACTION_PREVIEW
        }
        if (actionType == ACTION_PAY) {
            // paymentIntent must already be set by start, because the !! needs it for the pay
            // action.
            paymentController = PaymentController(paymentIntent!!, ::innerCallback)
        }
        // ActionType: Pay、Select、Preview
        initViews()
        // 刷新预授权支付标志和支付方式列表
        loadPreAuthAndTokens()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The static fields outlive the activity, so they are cleared here, and the next launch
        // must go through a start function again; TokenVerifier.cancel stops any card verification
        // still running.
        paymentIntent = null
        filterOptions = null
        paymentCallback = null
        paymentMethodCallback = null
        TokenVerifier.cancel()
    }

    // Native支付入口
    companion object {
        /**
         * These objects are held statically rather than put into the Intent; the launched activity
         * reads them in onCreate and in later calls.
         */
        private var paymentIntent: PaymentIntent? = null
        private var paymentCallback: PaymentCallback? = null
        private var paymentMethodCallback: PaymentMethodCallback? = null
        private var filterOptions: FilterOptions? = null
        const val ACTION_PAY = "action_pay"
        const val ACTION_SELECT = "action_select"
        const val ACTION_PREVIEW = "action_preview"

        /**
         * Stores the order and the result callback, then launches in pay mode.
         */
        @JvmStatic
        fun start(
            context: Context,
            paymentIntent: PaymentIntent,
            paymentCallback: PaymentCallback
        ) {
            PaymentActivity.paymentIntent = paymentIntent
            PaymentActivity.paymentCallback = paymentCallback
            val intent = Intent(
                context,
                PaymentActivity::class.java
            ).putExtra("action", ACTION_PAY)
            context.startActivity(intent)
        }

        /**
         * When options is null, getSupportedPayTypes falls back to sale-mode methods and no
         * pre-auth filtering applies.
         */
        @JvmStatic
        fun startSelect(
            context: Context,
            options: FilterOptions? = null,
            paymentMethodCallback: PaymentMethodCallback
        ) {
            filterOptions = options
            PaymentActivity.paymentMethodCallback = paymentMethodCallback
            val intent = Intent(
                context,
                PaymentActivity::class.java
            ).putExtra("action", ACTION_SELECT)
            context.startActivity(intent)
        }

        /**
         * Sets no static state, so the amount stays hidden and taps open only the card and method
         * detail screens.
         */
        @JvmStatic
        fun startPreview(context: Context) {
            val intent = Intent(
                context,
                PaymentActivity::class.java
            ).putExtra("action", ACTION_PREVIEW)
            context.startActivity(intent)
        }
    }

    // 获取金额展示文本
    fun getAmountText(): String {
        // Returns an empty string when no order is held, as in select and preview.
        val intent = paymentIntent ?: return ""
        return AmountFormatter.format(intent.amount, intent.currency)
    }

    // 获取可用的支付方式（因为以下支付方式需要判断 "card","google_pay","alipay","wechat"）
    fun getPaymentMethodsMap(): Map<String, List<String>>? {
        // Null until the rules load finishes.
        return paymentMethodsMap
    }

    // 加载预授权标记和可用支付方式列表
    private fun loadPreAuthAndTokens() {
        // run and loadTokens do the network work, and onResult gets both of their results. run
        // sets preAuthOnly before onResult reads it through isPreAuthMode and isPreAuthOnly.
        DelayedExecutor.execute(object : DelayedExecutor.TaskRunner<Map<String, List<String>>, List<PaymentTokenModel>> {
            override fun run(): Map<String, List<String>> {
                paymentIntent?.apply {
                    // 获取当前订单是否预授支付
                    val order = PaymentApiClient.queryOrder(orderNumber)
                    // A missing order counts as not pre-auth only.
                    preAuthOnly = order?.isOnlyPreAuth == true
                    // 订单只支持预授权时，只保留预授权模式
                    if (preAuthOnly) {
                        // The order is narrowed to PRE_AUTH, so that payment and
                        // getSupportedPayTypes offer only pre-auth methods.
                        paymentIntent = copy(
                            supportedPaymentModes = listOf(PaymentMode.PRE_AUTH)
                        )
                        // The controller made in onCreate holds the first intent: the copy goes to a new one.
                        paymentController = PaymentController(paymentIntent!!, ::innerCallback)
                    }
                }
                // 加载可用支付方式（key标识支付方式系统级）
                val methodsData = PaymentApiClient.fetchPaymentMethodRules()
                // Mutable copies let unavailable methods be dropped without changing the fetched
                // map.
                val salesMethods = methodsData["sales"]?.toMutableList()
                val preAuthMethods = methodsData["pre_auth"]?.toMutableList()
                val autoDebitMethods = methodsData["auto_debit"]?.toMutableList()
                // 调整支付方式
                val config = WonderPayment.paymentConfig
                // WeChat needs a wechatAppId, Google Pay needs a googleConfig, and each Alipay
                // type needs its app installed; a missing requirement removes that type from all
                // three mode lists.
                if (config.wechatAppId.isNullOrEmpty()) {
                    salesMethods?.remove(PayType.WECHAT.type)
                    preAuthMethods?.remove(PayType.WECHAT.type)
                    autoDebitMethods?.remove(PayType.WECHAT.type)
                }
                if (config.googleConfig == null) {
                    salesMethods?.remove(PayType.GOOGLE_PAY.type)
                    preAuthMethods?.remove(PayType.GOOGLE_PAY.type)
                    autoDebitMethods?.remove(PayType.GOOGLE_PAY.type)
                }
                // The flag true is paired with ALIPAY_HK here and false with ALIPAY below.
                if (!AlipayHandler.isAppInstalled(this@PaymentActivity, true)) {
                    salesMethods?.remove(PayType.ALIPAY_HK.type)
                    preAuthMethods?.remove(PayType.ALIPAY_HK.type)
                    autoDebitMethods?.remove(PayType.ALIPAY_HK.type)
                }
                if (!AlipayHandler.isAppInstalled(this@PaymentActivity, false)) {
                    salesMethods?.remove(PayType.ALIPAY.type)
                    preAuthMethods?.remove(PayType.ALIPAY.type)
                    autoDebitMethods?.remove(PayType.ALIPAY.type)
                }
                // 用调整后的列表替换原有的key
                return methodsData.toMutableMap().apply {
                    // Keys other than these three, such as "card" and "google_pay", pass through
                    // unchanged.
                    this["sales"] = salesMethods!!
                    this["pre_auth"] = preAuthMethods!!
                    this["auto_debit"] = autoDebitMethods!!
                }
            }

            // Returns the current customer's saved credit-card tokens; onResult treats a null list
            // as empty.
            override fun loadTokens(): List<PaymentTokenModel>? {
                // 查询当前用户已保存的卡列表
                return PaymentApiClient.fetchPaymentTokens(TokenType.CREDIT_CARD)
            }

            override fun onResult(result: Map<String, List<String>>?, cards: List<PaymentTokenModel>?) {
                // The activity may already be gone when the loads finish.
                if (isDestroyed) return
                // 只支持预授权时才显示该文本
                val tvPreAuthHint = headerView.findViewById<TextView>(R.id.tv_preauth_hint)
                tvPreAuthHint.setTextColor(WonderPayment.uiConfig.linkColor)  // 链接文本色
                // 预授权模式下只保留信用卡
                val changeCards = if (isPreAuthOnly()) {
                    // A pre-auth-only order gets its own heading and a tappable hint that opens
                    // PreAuthChargeDialog.
                    tvSelectPaymentMethod.setText(R.string.preauth_payment_method)
                    tvPreAuthHint.visibility = View.VISIBLE
                    tvPreAuthHint.setOnClickListener { PreAuthChargeDialog.show(supportFragmentManager) }
                    cards
                }
                else {
                    tvSelectPaymentMethod.setText(R.string.select_payment_method)
                    tvPreAuthHint.visibility = View.GONE
                    cards
                }?.let {
                    if (isPreAuthMode())
                        // In any pre-auth mode only cards whose cardType is "credit" are kept; for
                        // example, modes [SALE, PRE_AUTH] still filter, while [SALE] keeps every
                        // card.
                        it.filter {card -> card.creditCard?.cardType=="credit" }
                    else it
                } ?: emptyList()
                // 显示支付方式列表
                setBannerVisibility(false)
                // 设置完整的支付方式映射表
                setPaymentMethodsMap(result)
                // 按规则过滤可用的支付方式
                methodListView.setData(getSupportedPayTypes())
                // 设置支持的卡类型
                result?.get("card")?.also {
                    // Supported card brands come from the "card" key, and strings that
                    // CardType.fromString can't map are dropped.
                    cardInputView.setCardType(it.mapNotNull { type -> CardType.fromString(type) })
                    cardListView.setCardType(it.mapNotNull { type -> CardType.fromString(type) })
                }
                // 已保存卡列表
                cardListView.setData(changeCards)
                // 选中默认卡，没有则选第一张
                val defaultToken = changeCards.firstOrNull { card -> card.isDefault } ?: changeCards.firstOrNull()
                // The setBannerVisibility call above gives the adapter its first sections, since
                // initViews sets none. The card picked here is used only if
                // fetchDefaultPaymentMethod returns nothing.
                selectToken(defaultToken)
            }
        })

        // 加载轮播图
        DelayedExecutor.execute(object : DelayedExecutor.TaskCallback<AdvertiseModel> {
            // Only the first advertisement is used, and an empty list means no banner.
            override fun load(): AdvertiseModel? {
                // 查询广告图
                val advertise = PaymentApiClient.fetchAdvertisements()
                if (advertise.isEmpty()) return null
                return advertise.first()
            }

            override fun onResult(result: AdvertiseModel?) {
                if (isDestroyed) return
                // Once a result is shown, the banner slot holds the error view or is hidden, so a
                // late ad must not replace it.
                if (paymentResult is PaymentResult.Completed || paymentResult is PaymentResult.Failed) return
                if (result != null) {
                    // 预加载轮播图
                    Glide.with(this@PaymentActivity)
                        .load(result.displayUrl)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Returning true consumes the failure, and the banner group simply
                                // stays hidden.
                                return true
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                // 设置轮播图
                                bannerView = BannerView(this@PaymentActivity, result)
                                // Keeping bannerView lets showResult restore it after an error.
                                bannerGroup.addView(bannerView)
                                bannerGroup.visibility = View.VISIBLE
                                return true
                            }
                        })
                        .preload()
                }
            }
        })
    }

    // <--- 初始化视图
    private fun initViews() {
        // Builds the header, footer, card form and list views once; rvHome stays empty until
        // setBannerVisibility supplies sections.
        smallLoading = LoadingDialog(this)
        val config: WonderPayment = WonderPayment

        findViewById<LinearLayout>(R.id.ll_root).setBackgroundColor(config.uiConfig.background)
        findViewById<TextView>(R.id.tv_title).setTextColor(config.uiConfig.primaryTextColor)

        findViewById<ImageButton>(R.id.ib_close).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setColorFilter(config.uiConfig.primaryButtonBackground)
            setOnClickListener { handleBack() }
        }   // 返回按钮

        // rvHome数据源 <----
        rvHome = findViewById(R.id.rv_home)
        rvHome.layoutManager = LinearLayoutManager(this)
        rvAdapter = PaymentHomeAdapter()
        rvHome.adapter = rvAdapter
        // rvHome is passed only for layout params; these views are added later as adapter
        // sections.
        headerView = LayoutInflater.from(this).inflate(R.layout.view_payment_header, rvHome, false)
        footerView = LayoutInflater.from(this).inflate(R.layout.view_payment_footer, rvHome, false)
        cardInputView = CardInputView(this)
        footerView.findViewById<TextView>(R.id.tv_power_bottom).setTextColor(config.uiConfig.primaryTextColor)
        // rvHome数据源 ---->

        tvSelectPaymentMethod = headerView.findViewById(R.id.tv_select_payment_method)
        tvSelectPaymentMethod.setTextColor(config.uiConfig.primaryTextColor)
        headerView.findViewById<View>(R.id.v_amount).also {
            bannerGroup = headerView.findViewById(R.id.fl_banner)
            it.findViewById<TextView>(R.id.tv_total_amount).apply {
                setTextColor(config.uiConfig.primaryTextColor)
            }
            it.findViewById<TextView>(R.id.tv_total_amount_label).apply {
                setTextColor(config.uiConfig.secondaryTextColor)
            }
            it.findViewById<TextView>(R.id.tv_secured_checkout).apply {
                setTextColor(config.uiConfig.secondaryTextColor)
            }
            it.findViewById<View>(R.id.v_line).apply {
                setBackgroundColor(config.uiConfig.dividerColor)
            }
        }
        flBottom = findViewById<FrameLayout>(R.id.fl_bottom).apply {
            setBackgroundColor(config.uiConfig.secondaryBackground)
        }   // 底部支付按钮区域
        tvPay = flBottom.findViewById(R.id.tv_pay)
        ViewStyler.stylePrimary(tvPay)

        // Built once, this error view is reattached to bannerGroup by showResult on every failure.
        errorView = LayoutInflater.from(this).inflate(R.layout.view_payment_failed, bannerGroup, false)
        val tvRetry: TextView = errorView.findViewById(R.id.tv_retry)
        ViewStyler.styleRoot(errorView)
        errorView.findViewById<TextView>(R.id.tv_error_title).setTextColor(config.uiConfig.errorColor)
        errorView.findViewById<TextView>(R.id.tv_error_msg).setTextColor(config.uiConfig.errorColor)
        errorView.findViewById<ImageView>(R.id.iv_error).setColorFilter(config.uiConfig.errorColor)
        ViewStyler.stylePrimary(tvRetry)

        // 选择卡和支付方式按钮
        if (actionType == ACTION_PREVIEW) {
            // Preview uses the select-style views with their flag set, confirm style uses views
            // that only mark a choice, and otherwise the list views act on tap.
            cardListView = CardListSelectView(this, true)
            methodListView = MethodListView(this, true)
        } else if (config.uiConfig.displayStyle == DisplayStyle.CONFIRM) {
            cardListView = CardListSelectView(this)
            methodListView = MethodSelectListView(this)
        } else {
            cardListView = CardListView(this)
            methodListView = MethodListView(this)
        }
        when(actionType) {
            ACTION_PAY -> {
                val financeAmount = headerView.findViewById<View>(R.id.v_amount)
                financeAmount.visibility = View.VISIBLE
                val totalAmount = getAmountText()
                financeAmount.findViewById<TextView>(R.id.tv_total_amount).text = totalAmount
                // In pay mode both buttons read the pay label, a space, and the formatted amount.
                cardListView.setButtonText(getString(R.string.pay) + " " + totalAmount)
                cardInputView.setButtonText(getString(R.string.pay) + " " + totalAmount)
                cardInputView.setCheckVisible(true)  // 支付动作才显示
            }
            ACTION_SELECT -> {
                val financeAmount = headerView.findViewById<View>(R.id.v_amount)
                financeAmount.visibility = View.GONE
                cardListView.setButtonText(getString(R.string.confirm))
                cardInputView.setButtonText(getString(R.string.save_card))
                cardInputView.setCheckVisible(false)    // 选择动作不显示
            }
            else -> {
                val financeAmount = headerView.findViewById<View>(R.id.v_amount)
                financeAmount.visibility = View.GONE
                cardListView.setButtonText(null)    // 预览操作下，按钮不显示
                cardInputView.setButtonText(getString(R.string.save_card))
                cardInputView.setCheckVisible(false)    // 预览动作不显示
            }
        }
        // This runs after the action branch, so it also hides the save checkbox that pay mode
        // turned on.
        if (config.paymentConfig.customerId.isNullOrEmpty()) {
            cardInputView.setCheckVisible(false)    // 没有用户id不显示保存选项
        }

        // 支付和重试按钮都用当前选中的支付方式发起支付
        tvPay.setOnClickListener {
            // Does nothing while no method is selected.
            selectedMethod?.also(::selectMethod)
        }
        tvRetry.setOnClickListener {
            // Retrying from the error view repeats the last selected method, card or otherwise.
            selectedMethod?.also(::selectMethod)
        }
        // 绑定卡按钮
        cardListView.setAddListener {
            // 绑定卡
            setBannerVisibility(true)
        }
        // 确认选中的卡
        cardListView.setConfirmListener { token ->
            selectMethod(PaymentMethod(PayType.CREDIT_CARD, token))
        }
        // 预览卡
        cardListView.setSelectListener { token ->
            if (actionType == ACTION_PREVIEW) {
                // 预览模式下选择卡，支付Icon
                val intent = Intent(this, CardActivity::class.java).putExtra("cardModel", token)
                // The detail screen's result comes back to onActivityResult, which removes the
                // card if it reports a deletion.
                startActivityForResult(intent, 100)
            } else {
                // 选择模式下选择卡，PAY / Select 按钮
                cardListView.setSelectedCard(token)
                // Choosing a card clears any marked method, so only one of the two lists shows a
                // selection.
                selectedMethod = PaymentMethod(PayType.CREDIT_CARD, token)
                methodListView.setSelectedMethod(null)
            }
        }
        cardInputView.setBackListener {
            // Going back from the form also restores pendingMethod.
            setBannerVisibility(false)
        }
        // 确认绑卡
        cardInputView.setConfirmListener(::submitCardInput)
        // 选择支付方式
        methodListView.setSelectListener { method ->
            if (actionType == ACTION_PREVIEW) {
                // 预览模式下，选择了支付方式，Pay Icon
                val intent = Intent(this, MethodActivity::class.java).putExtra("method", method)
                startActivity(intent)
            } else {
                // 支付部分，系统级别支付方式（Google_Pay 需要整合支持的卡列表）
                var info: Map<String, Any>? = null
                val map = getPaymentMethodsMap()
                // Google Pay carries its allowed card list in data under "supportCards", taken
                // from the "google_pay" entry; other methods carry null data.
                if (method == PayType.GOOGLE_PAY && map != null) {
                    // Google Pay支持的卡列表
                    val cards = map["google_pay"]
                    if (cards != null) {
                        info = mapOf("supportCards" to cards)
                    }
                }
                selectedMethod = PaymentMethod(method, info)
                // 确认模式下只标记选中
                if (WonderPayment.uiConfig.displayStyle == DisplayStyle.CONFIRM) {
                    // 默认按确认模式处理列表联动
                    cardListView.setSelectedCard(null)
                    methodListView.setSelectedMethod(method)
                } else {
                    // Pay Select 动作，直接处理，无需进一步确认
                    selectMethod(selectedMethod!!)
                }
            }
        }  // 方法列表按钮
    }
    // 初始化视图 --->

    // 判断预授权标记
    private fun isPreAuthMode(): Boolean {
        // True when the order is pre-auth only or the action's modes include PRE_AUTH; null or
        // empty modes, and preview, give false. For example, [SALE, PRE_AUTH] gives true here
        // while isPreAuthOnly gives false.
        if (preAuthOnly) return true
        val modes = when(actionType) {
            ACTION_PAY -> {
                paymentIntent?.supportedPaymentModes
            }
            ACTION_SELECT -> {
                filterOptions?.supportedPaymentModes
            }
            else -> null
        }?.takeIf{ it.isNotEmpty() } ?: return false
        return modes.contains(PaymentMode.PRE_AUTH)
    }

    // 判断只有预授权标记
    private fun isPreAuthOnly(): Boolean {
        // Requires every mode to be PRE_AUTH: [PRE_AUTH] gives true, [PRE_AUTH, SALE] gives false,
        // and an empty list gives false.
        if (preAuthOnly) return true
        val modes = when(actionType) {
            ACTION_PAY -> {
                paymentIntent?.supportedPaymentModes
            }
            ACTION_SELECT -> {
                filterOptions?.supportedPaymentModes
            }
            else -> null
        }?.takeIf{ it.isNotEmpty() } ?: return false
        return modes.all{ it == PaymentMode.PRE_AUTH}
    }

    // 获取可用的支付类型列表
    private fun getSupportedPayTypes(): List<PayType> {
        // Merges the method lists of each allowed mode, where no modes counts as SALE, then orders
        // them by their position in CardIconProvider.types(); a null map gives an empty list.
        val map = getPaymentMethodsMap() ?: return emptyList()
        val allowedModes = when(actionType) {
            ACTION_PAY -> {
                paymentIntent?.supportedPaymentModes
            }
            ACTION_SELECT -> {
                filterOptions?.supportedPaymentModes
            }
            else -> null
        }?.takeIf{ it.isNotEmpty() } ?: listOf(PaymentMode.SALE)
        // 去重并保持加入顺序
        val allowedMethods = mutableSetOf<String>()
        // For example, modes [SALE, PRE_AUTH] with sales [card, alipay] and pre_auth [card] give
        // {card, alipay}, with card appearing once.
        if (allowedModes.contains(PaymentMode.SALE)) {
            allowedMethods.addAll(map["sales"] ?: emptyList())
        }
        if (allowedModes.contains(PaymentMode.PRE_AUTH)) {
            allowedMethods.addAll(map["pre_auth"] ?: emptyList())
        }
        if (allowedModes.contains(PaymentMode.AUTO_DEBIT)) {
            allowedMethods.addAll(map["auto_debit"] ?: emptyList())
        }
        val sortedList = allowedMethods.toMutableList()
        // indexOfFirst gives -1 for types missing from the provider list, which is why they sort
        // first; sortWith is stable, so ties keep the order in which they were added.
        if (sortedList.size > 1) {
            // 按支付类型的固定顺序排序，未知类型排在最前
            sortedList.sortWith(compareBy<String> { method ->
                CardIconProvider.types().indexOfFirst { it.type == method }
            })
        }
        // Strings that PayType.fromString can't map are dropped.
        return sortedList.mapNotNull { PayType.fromString(it) }
    }

    // 显示支付结果
    private fun showResult() {
        // A completed payment replaces the list with the header, the footer and a success view,
        // and hides the pay bar and banner; paymentDetail must be set by the controller by this
        // point.
        if (paymentResult is PaymentResult.Completed) {
            // 展示支付结果数据
            val paymentSuccess = PaymentSuccessView(this)
            val paymentDetail = paymentController?.paymentDetail
            paymentSuccess.showPayment(paymentDetail!!, isPreAuthOnly())
            rvAdapter.setSections(mapOf(
                headerView to tagHeader,
                footerView to tagFooter,
                paymentSuccess to tagBanner,
            ))
            tvSelectPaymentMethod.visibility = View.GONE
            flBottom.visibility = View.GONE
            bannerGroup.visibility = View.GONE
            bannerGroup.removeAllViews()
        } else if (paymentResult is PaymentResult.Failed) {
            // A failure keeps the method list for a retry and shows the error in the banner slot.
            bannerGroup.visibility = View.VISIBLE
            bannerGroup.removeAllViews()
            bannerGroup.addView(errorView)
            // 展示支付错误数据（展示在Banner位置）
            val errorMsg: TextView = errorView.findViewById(R.id.tv_error_msg)
            val error = (paymentResult as PaymentResult.Failed).error
            // For example, errorCode 1001 and the message Declined show as the error_code string,
            // then 1001, a line break and Declined.
            errorMsg.text = getString(R.string.error_code) + "${error.errorCode}\n${error.errorMsg}"
            rvHome.scrollToPosition(0)  // 滚动到顶部
        } else {
            // 重置Banner
            if (bannerView != null) {
                // Any other result puts the ad back if one has loaded.
                bannerGroup.visibility = View.VISIBLE
                bannerGroup.removeAllViews()
                bannerGroup.addView(bannerView)
            } else {
                bannerGroup.visibility = View.GONE
                bannerGroup.removeAllViews()
            }
        }
    }

    // 返回处理
    private fun handleBack() {
        // In pay mode a completed payment is reported straight away; anything else asks for
        // confirmation first, then reports the stored result, which is Canceled unless a failure
        // was shown.
        if (actionType == ACTION_PAY) {
            // <-- 支付结果处理
            if (paymentResult is PaymentResult.Completed) {
                paymentCallback?.onPaymentResult(paymentResult)
                finish()
            } else {
                ConfirmDialog.showDialog(this) { cancel ->
                    if (!cancel) {
                        paymentCallback?.onPaymentResult(paymentResult)
                        finish()
                    }
                }
            }
            // --->
        } else if (actionType == ACTION_SELECT) {
            // 返回空数据（Select 操作）
            paymentMethodCallback?.onSelected(null)
            // Select mode reports null, so the caller learns that nothing was chosen.
            finish()
        } else {
            finish()
        }
    }

    // 选择卡
    private fun selectToken(token: PaymentTokenModel?) {
        // 加载默认支付方式
        flBottom.visibility = if (WonderPayment.uiConfig.displayStyle == DisplayStyle.CONFIRM && actionType != ACTION_PREVIEW) View.VISIBLE else View.GONE
        // Preview never holds a selection, so the default-method lookup is skipped.
        if (actionType == ACTION_PREVIEW) return
        DelayedExecutor.execute(object : DelayedExecutor.TaskCallback<PaymentMethod?> {
            override fun load(): PaymentMethod? {
                // 查询默认支付方式
                return PaymentApiClient.fetchDefaultPaymentMethod()
            }

            override fun onResult(result: PaymentMethod?) {
                if (isDestroyed) return
                // The user may have picked something while the lookup was running.
                if (selectedMethod != null) return    // 已有选中的支付方式时不覆盖
                // With no server default, the card passed in is chosen, which is the default saved
                // card or else the first one; with no card, nothing is selected.
                if (result == null) {
                    // 默认信用卡
                    if (token != null) {
                        selectedMethod = PaymentMethod(PayType.CREDIT_CARD, token)
                        cardListView.setSelectedCard(token)
                    }
                } else {
                    selectedMethod = result
                    // A card default needs token data to be marked in the card list, and any other
                    // default marks its type in the method list.
                    if (result.type == PayType.CREDIT_CARD && result.data is PaymentTokenModel) {
                        cardListView.setSelectedCard(result.data as PaymentTokenModel)
                        methodListView.setSelectedMethod(null)
                    } else {
                        cardListView.setSelectedCard(null)
                        methodListView.setSelectedMethod(result.type)
                    }
                }
            }
        })
    }

    // 设置可用支付方式
    fun setPaymentMethodsMap(methodsMap: Map<String, List<String>>?) {
        paymentMethodsMap = methodsMap
    }

    // 绑定卡完成
    private fun bindCard(token: PaymentTokenModel) {
        // Reloads the saved cards so the new token appears, applying the same credit-only filter
        // as the first load in pre-auth mode. It then selects the new card and stores it as the
        // default method in a separate task whose result is not awaited.
        DelayedExecutor.execute(object : DelayedExecutor.TaskCallback<List<PaymentTokenModel>> {
            override fun load(): List<PaymentTokenModel>? {
                // 查询当前支持的卡列表
                return PaymentApiClient.fetchPaymentTokens(TokenType.CREDIT_CARD)
            }

            override fun onResult(cards: List<PaymentTokenModel>?) {
                if (isDestroyed) return
                // A failed reload leaves the list as it was.
                cards ?: return
                // 按规则过滤已存的卡
                val changeCards = if (isPreAuthMode())
                    cards.filter { it.creditCard?.cardType == "credit" }
                else cards
                cardListView.setData(changeCards)
                // 设置选中
                cardListView.setSelectedCard(token)
                methodListView.setSelectedMethod(null)
                DelayedExecutor.execute{
                    PaymentApiClient.setDefaultPaymentMethod(PayType.CREDIT_CARD, token.token)
                }
            }
        })
    }

    // 设置卡信息输入界面和选择卡信息界面的显示状态
    private fun setBannerVisibility(show: Boolean) {
        // true swaps the lists for the card entry form and hides the pay bar; false rebuilds the
        // lists.
        if (show) {
            rvAdapter.setSections(mapOf(
                headerView to tagHeader,
                footerView to tagFooter,
                cardInputView to tagCardInput
            ))
            flBottom.visibility = View.GONE
        } else {
            // 重新显示支付方式
            pendingMethod?.also {
                selectedMethod = it
                pendingMethod = null
            }
            val supportedModes = when(actionType) {
                ACTION_PAY -> {
                    paymentIntent?.supportedPaymentModes
                }
                ACTION_SELECT -> {
                    filterOptions?.supportedPaymentModes
                }
                else -> null
            }
            // Saved cards are listed only with a customer id or in pay mode, and only when the
            // modes are unset or include SALE or PRE_AUTH. For example, select mode without a
            // customer id, or pay mode with [AUTO_DEBIT], shows methods only.
            val sections: Map<View, Int> = if ((!WonderPayment.paymentConfig.customerId.isNullOrEmpty() || actionType == ACTION_PAY) && (supportedModes.isNullOrEmpty() || supportedModes.contains(PaymentMode.SALE) || supportedModes.contains(PaymentMode.PRE_AUTH))) {
                mapOf(
                    headerView to tagHeader,
                    footerView to tagFooter,
                    methodListView.getView() to tagMethodList,
                    cardListView.getView() to if (WonderPayment.uiConfig.displayStyle != DisplayStyle.CONFIRM && actionType != ACTION_PREVIEW) tagMethodAll else tagCardList
                )
            } else {
                mapOf(
                    headerView to tagHeader,
                    footerView to tagFooter,
                    methodListView.getView() to tagMethodList
                )
            }
            rvAdapter.setSections(sections)
            // The bottom pay bar exists only in confirm style outside preview, matching
            // selectToken.
            flBottom.visibility = if (WonderPayment.uiConfig.displayStyle == DisplayStyle.CONFIRM && actionType != ACTION_PREVIEW) View.VISIBLE else View.GONE
        }
    }

    // 选择支付方式（支付页），包含：信用卡/Wallet/Third Party
    fun selectMethod(method: PaymentMethod) {
        // Stored first so that retry repeats this method; in preview nothing else happens.
        selectedMethod = method
        if (actionType == ACTION_PAY) {
            // 发起支付
            paymentController?.pay(this, method)
        } else if (actionType == ACTION_SELECT) {
            // 返回支付方式
            paymentMethodCallback?.onSelected(method)
            finish()
        }
    }

    // 确认绑卡
    private fun submitCardInput(cardInput: CardInputModel) {
        // Paying with an unsaved card skips token creation: the raw input is paid directly and the
        // previous choice is kept in pendingMethod.
        if (actionType == ACTION_PAY && !cardInput.save) {
            // 支付模式，没有选择保存卡，不用绑定令牌
            pendingMethod = selectedMethod
            val method = PaymentMethod(PayType.CREDIT_CARD, cardInput)
            selectedMethod = method
            selectMethod(method)
        } else {
            // 绑卡、支付时保存卡
            smallLoading.show()
            // Token creation and verification run inside this executor block, and views are
            // touched only through runOnUiThread.
            DelayedExecutor.execute{
                // 创建卡令牌
                val token = try {
                    PaymentApiClient.createCardToken(cardInput)
                } catch (e: PayException) {
                    // A creation failure stops here, before any verification starts.
                    runOnUiThread { showPayError(e) }
                    return@execute
                }
                runOnUiThread {
                    // 待验证的卡打开验证页面
                    if (token.state == "pending" && !token.verifyUrl.isNullOrEmpty()) {
                        // A pending token with a verify URL needs the user to finish in the web
                        // dialog; closing it with anything but true cancels verification and the
                        // spinner.
                        WebViewDialog.show(this, token.verifyUrl).setCloseListener { verified ->
                            if (verified != true) {
                                TokenVerifier.cancel(true)
                                smallLoading.dismiss()
                            }
                        }
                    }
                }
                // 验证令牌
                TokenVerifier.verify(token) { model, e -> onCardBound(cardInput, model, e) }
            }
        }
    }

    /**
     * 创建卡令牌失败
     */
    private fun showPayError(e: PayException) {
        // Dismisses the spinner shown by submitCardInput before the error dialog opens.
        smallLoading.dismiss()
        AlertErrorDialog.show(this, e.errorCode.toString() + "\n" + e.errorMsg)
    }

    // 绑卡返回
    private fun onCardBound(cardInput: CardInputModel, token: PaymentTokenModel?, e: PayException?) {
        // 关闭验证弹窗
        WebViewDialog.dismissCurrent()
        // Receives the verification outcome and closes the verification dialog and the spinner in
        // every case.
        smallLoading.dismiss()
        if (e != null) {
            AlertErrorDialog.show(this, e.errorCode.toString() + "\n" + e.errorMsg)
        } else {
            // 刷新卡列表，选中该支付方式
            token ?: return
            // bindCard reloads the list asynchronously, while the selection below takes effect at
            // once.
            bindCard(token)
            selectedMethod = PaymentMethod(PayType.CREDIT_CARD, token)
            // Cleared before setBannerVisibility(false), because that call would otherwise restore
            // the earlier choice over the new card.
            pendingMethod = null
            // 关闭绑卡界面
            setBannerVisibility(false)
            // Pay mode with the save box ticked pays with the new card at once; in the other modes
            // the card is only confirmed with a dialog.
            if (actionType == ACTION_PAY && cardInput.save) {
                // 支付时保存卡，直接用该卡支付
                selectMethod(selectedMethod!!)
            } else {
                // 显示验证成功的弹框
                AlertInfoDialog.show(
                    this,
                    R.mipmap.ic_card_verified,
                    getString(R.string.card_verified),
                    getString(R.string.card_verified_hint)
                )
            }
        }
    }

    // 交易请求完成回调
    private fun innerCallback(paymentResult: PaymentResult) {
        // SDK 设置显示支付结果（Developer设置是否显示支付结果界面）
        if (WonderPayment.uiConfig.showResult && (WonderPayment.uiConfig.paymentRetriesEnabled || paymentResult is PaymentResult.Completed)) {
            // In-page display needs showResult together with either retries enabled or a completed
            // payment. For example, showResult on, retries off and a Failed result goes to the
            // callback and the screen closes. A shown result is stored so that handleBack reports
            // it later.
            this.paymentResult = paymentResult
            showResult()
        } else {
            // Developer处理结果或者界面
            paymentCallback?.onPaymentResult(paymentResult)
            finish()
        }
    }
}
