package com.mellador.payment.sdk.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.handler.AlipayHandler
import com.mellador.payment.sdk.services.PaymentApiClient

/**
 * Shows a verification page (3-D Secure, Alipay agreement). The close listener gets true or false
 * when the page reaches the 3-D Secure success or failure return path, and null when the user
 * closes the dialog; a `<fromScheme>://alipay` redirect goes to the waiting Alipay handler.
 */
class WebViewDialog(context: Context, private val url: String) : Dialog(context, R.style.dialog_full_webview) {
    val webView = WebView(context)
    private var closeListener: ((Boolean?) -> Unit)? = null

    companion object {
        private var instance: WebViewDialog? = null

        fun show(context: Context, url: String): WebViewDialog {
            val dialog = WebViewDialog(context, url)
            dialog.show()
            instance = dialog
            return dialog
        }

        fun dismissCurrent() {
            instance?.dismiss()
            instance = null
        }
    }

    fun setCloseListener(listener: (Boolean?) -> Unit) {
        closeListener = listener
    }

    // The listener is taken before it runs, so each dialog reports once.
    private fun close(verified: Boolean?) {
        val listener = closeListener
        closeListener = null
        dismiss()
        listener?.invoke(verified)
    }

    private fun onUrl(url: String): Boolean {
        when {
            url.contains(PaymentApiClient.SUCCESS_RETURN_PATH) -> close(true)
            url.contains(PaymentApiClient.FAILURE_RETURN_PATH) -> close(false)
            url.startsWith("${WonderPayment.paymentConfig.fromScheme}://alipay") -> {
                val uri = Uri.parse(url)
                AlipayHandler.getInstance()?.onTokenFlowResult(Activity.RESULT_OK, uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" })
            }
            else -> return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be requested before setContentView(), which makes later feature requests throw.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(webView)
        webView.apply {
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            background = null
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Navigation stays inside this WebView; return paths and the Alipay redirect are caught.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = onUrl(url)
            }
            webChromeClient = object : WebChromeClient() {
                // Page calls to window.close() end the page as the user's close does.
                override fun onCloseWindow(window: WebView) {
                    close(null)
                }
            }
        }
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setOnCancelListener { close(null) }
        window?.apply {
            // With the WebView also transparent, only page content is drawn.
            setBackgroundDrawableResource(R.color.transparent)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
        webView.loadUrl(url)
    }
}
