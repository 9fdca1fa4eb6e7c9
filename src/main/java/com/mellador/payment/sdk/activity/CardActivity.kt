/*
 * Shows one saved card from the serializable "cardModel" extra and lets the user delete it.
 * onCreate reads the model once, fills in the icon, description, masked number, expiry and holder
 * name, and colours each view from WonderPayment.uiConfig. The delete button asks for confirmation
 * through DeleteDialog. deleteCard then calls the gateway on a background thread while a
 * LoadingDialog covers the page, and the answer comes back in onResult. initSDK must have run
 * first, because the locale and uiConfig are both read from WonderPayment.
 */
package com.mellador.payment.sdk.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.services.PaymentApiClient
import com.mellador.payment.sdk.utils.AmountFormatter
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.utils.DelayedExecutor
import com.mellador.payment.sdk.utils.ViewStyler
import com.mellador.payment.sdk.view.DeleteDialog
import com.mellador.payment.sdk.view.LoadingDialog

/**
 * 卡详情（预览模式下选中的卡）。删除成功后以 "delete"/"token" 交回支付页，支付页据此移除该卡。
 */
internal class CardActivity : AppCompatActivity() {
    private lateinit var smallLoading: LoadingDialog

    /**
     * This runs before onCreate and rebuilds the context with the SDK's locale, so the getString
     * calls below resolve in that language; if paymentConfig is unset, the lateinit read throws
     * here.
     */
    override fun attachBaseContext(newBase: Context) {
        val wrapContext = newBase.createConfigurationContext(newBase.resources.configuration.apply {
            setLocale(WonderPayment.paymentConfig.locale)
        })
        super.attachBaseContext(wrapContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card)
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init()
        smallLoading = LoadingDialog(this)
        // The cast throws if the extra is missing or of another type; a null creditCard leaves no
        // icon and empty expiry and holder text.
        val model = intent.getSerializableExtra("cardModel") as PaymentTokenModel
        val card = model.creditCard
        val ui = WonderPayment.uiConfig

        ViewStyler.styleRoot(findViewById(R.id.ll_root))
        findViewById<ImageButton>(R.id.ib_back).apply {
            setColorFilter(ui.primaryButtonBackground)
            setOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.tv_title).setTextColor(ui.primaryTextColor)
        CardIconProvider.iconResIds[card?.brand]?.let { findViewById<ImageView>(R.id.iv_icon).setImageResource(it) }
        val brand = CardIconProvider.labelResIds[card?.brand]?.let { getString(it) } ?: ""
        findViewById<TextView>(R.id.tv_desc).apply {
            // A non-empty descriptor name is used as it is; otherwise the brand label replaces %s
            // in R.string.scard, and an unknown brand puts an empty string there.
            text = model.tokenization?.descriptorName?.takeIf { it.isNotEmpty() } ?: getString(R.string.scard).replace("%s", brand)
            setTextColor(ui.primaryTextColor)
        }
        findViewById<TextView>(R.id.tv_last_number).apply {
            text = "**** " + AmountFormatter.lastDigits(card?.number, 4)
            setTextColor(ui.secondaryTextColor)
        }
        findViewById<TextView>(R.id.tv_expiry).apply {
            // Only the last two characters of the year are shown, so "2027" becomes 27.
            text = card?.let { getString(R.string.card_expiry, it.expMonth, it.expYear.takeLast(2)) } ?: ""
            setTextColor(ui.secondaryTextColor)
        }
        findViewById<TextView>(R.id.tv_holder_name).apply {
            text = card?.holderName ?: ""
            setTextColor(ui.secondaryTextColor)
        }
        findViewById<Button>(R.id.bt_delete).apply {
            ViewStyler.styleDanger(this)
            // 确认后才删除
            setOnClickListener { DeleteDialog.showDialog(this@CardActivity) { if (it) deleteCard(model.token) } }
        }
    }

    // 删除卡令牌；失败时只关闭加载框，卡保持不变
    private fun deleteCard(token: String) {
        smallLoading.show()
        DelayedExecutor.execute(object : DelayedExecutor.TaskCallback<Boolean> {
            override fun load(): Boolean = PaymentApiClient.deletePaymentToken(token)

            override fun onResult(result: Boolean?) {
                // The gateway call can finish after the page has closed, so a destroyed activity
                // is left untouched.
                if (isDestroyed) return
                smallLoading.dismiss()
                // A null result counts as failure, the same as false.
                if (result == true) {
                    setResult(RESULT_OK, Intent().putExtra("delete", true).putExtra("token", token))
                    finish()
                }
            }
        })
    }
}
