package com.mellador.payment.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PaymentConfig
import com.mellador.payment.sdk.model.PaymentEnv
import com.mellador.payment.sdk.model.PaymentIntent

/**
 * A host app's part: set the SDK up, open its pay, select and preview pages, print what comes back.
 * The gateway is whatever the system property mellador.gateway.url names (ExampleHostRun sets it).
 */
class ExampleHost : Activity() {
    lateinit var pay: Button
    lateinit var select: Button
    lateinit var preview: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WonderPayment.initSDK(this, PaymentConfig(appId = "example-app", customerId = "example-customer",
            fromScheme = "examplehost", environment = PaymentEnv.STAGING))
        pay = Button(this).apply { text = "Pay"; setOnClickListener {
            WonderPayment.startPayment(this@ExampleHost, PaymentIntent(88.0, "HKD", "EX-1001")) { println("pay: ${it::class.simpleName}") }
        } }
        select = Button(this).apply { text = "Select"; setOnClickListener {
            WonderPayment.selectPaymentMethod(this@ExampleHost) { println("select: $it") }
        } }
        preview = Button(this).apply { text = "Preview"; setOnClickListener {
            WonderPayment.previewPaymentMethods(this@ExampleHost)
        } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pay); addView(select); addView(preview)
        })
    }
}
