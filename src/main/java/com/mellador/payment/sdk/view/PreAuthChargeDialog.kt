/*
 * Shows a pre-auth charge message in a full-screen bottom sheet, coloured from the SDK's UI
 * config. The companion object holds the most recently shown dialog so callers can close it
 * without keeping a reference. onDismiss clears that reference only when it still points to the
 * closing dialog. The style is set in onCreate, before the dialog exists, and views are coloured
 * in onViewCreated.
 */
package com.mellador.payment.sdk.view

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.utils.ViewStyler

/**
 * PreAuth charge dialog. Full-screen, with a theme-aware title, description
 * and close button.
 */
class PreAuthChargeDialog : BottomSheetDialogFragment() {

    companion object {
        private var instance: PreAuthChargeDialog? = null

        fun show(manager: FragmentManager): PreAuthChargeDialog {
            // Replaces any held dialog without dismissing it, so from here on only the new one is
            // reachable through dismissInstance.
            instance = PreAuthChargeDialog()
            instance!!.show(manager, instance!!.tag)
            return instance!!
        }

        fun dismissInstance() {
            // Does nothing when no dialog is held.
            instance?.dismiss()
            instance = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect when called before the dialog is built in onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_preauth_charge, container, false)
        // Overrides the inflated layout params so the content fills the full-screen dialog in both
        // directions.
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cleared when this dialog is the one held, including by the close button, so a later
        // dismissInstance() still reaches a newer dialog.
        if (instance === this) instance = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rlRoot: View = view.findViewById(R.id.rl_root)
        val ibClose: ImageButton = view.findViewById(R.id.ib_close)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        val tvDesc: TextView = view.findViewById(R.id.tv_desc)
        ViewStyler.styleRoot(rlRoot)

        // Read once per view creation, so later config changes don't recolour an open dialog.
        val theme = WonderPayment.uiConfig
        ibClose.setColorFilter(theme.primaryButtonBackground)
        tvTitle.setTextColor(theme.primaryTextColor)
        tvDesc.setTextColor(theme.primaryTextColor)
        // Goes through dismiss(), so onDismiss still clears the held reference.
        ibClose.setOnClickListener { dismiss() }
    }
}
