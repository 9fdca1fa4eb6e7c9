package com.mellador.payment.example

import android.app.Activity
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.stubs.GatewayStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Runs ExampleHost under Robolectric against the gateway stand-in and taps through it as a user
 * would: `mvn -B test -Dtest=ExampleHostRun`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ExampleHostRun {
    private fun idleUntil(cond: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
    }

    // The SDK page the host just opened, once its method list has loaded.
    private fun page(host: Activity): Activity {
        val intent = shadowOf(host).nextStartedActivity
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val page = Robolectric.buildActivity(type, intent).setup().get()
        idleUntil { (page.findViewById<RecyclerView>(R.id.rv_method_list)?.childCount ?: 0) > 0 }
        return page
    }

    @Test
    fun run() {
        val gateway = GatewayStub().start()     // sets mellador.gateway.url to the stand-in
        gateway.order("EX-1001", 88.0)
        val host = Robolectric.buildActivity(ExampleHost::class.java).setup().get()

        host.select.performClick()              // the user picks the first method listed
        page(host).findViewById<RecyclerView>(R.id.rv_method_list).getChildAt(0).performClick()

        host.pay.performClick()                 // the user leaves the payment page
        page(host).onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.bt_back).performClick()

        host.preview.performClick()             // the user looks, then goes back
        page(host).onBackPressed()
        println("preview: closed")
        gateway.stop()
    }
}
