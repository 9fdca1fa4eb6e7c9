/*
 * Glide loads the image into the view itself; adjustViewBounds with a wrap-content height keeps
 * the picture's aspect ratio at full width.
 */
package com.mellador.payment.sdk.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.mellador.payment.sdk.model.AdvertiseModel

/**
 * The advertisement's image across the banner area; a tap opens its link, when it has one.
 */
class BannerView(context: Context, advertise: AdvertiseModel) : ImageView(context) {
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        adjustViewBounds = true
        Glide.with(context).load(advertise.displayUrl).into(this)
        setOnClickListener {
            if (!advertise.targetLink.isNullOrEmpty()) {
                // The link is opened by whichever app handles ACTION_VIEW for its URI.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(advertise.targetLink)))
            }
        }
    }
}
