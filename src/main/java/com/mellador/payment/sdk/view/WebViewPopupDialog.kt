package com.mellador.payment.sdk.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mellador.payment.sdk.R

class WebViewPopupDialog(context: Context) : Dialog(context, R.style.dialog_full_webview) {
    val webView = WebView(context)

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
            // A plain WebViewClient keeps link navigation inside this WebView.
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                // Page calls to window.close() dismiss the dialog.
                override fun onCloseWindow(window: WebView) {
                    dismiss()
                }
            }
        }
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        window?.apply {
            // With the WebView also transparent, only page content is drawn.
            setBackgroundDrawableResource(R.color.transparent)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }
}
