/*
 * Describes one advertisement decoded by Gson from snake_case JSON keys, and implements
 * java.io.Serializable.
 */
package com.mellador.payment.sdk.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Entries nest through children, so one object can root a tree; id and type are declared non-null,
 * the rest nullable.
 */
data class AdvertiseModel(
    @SerializedName("id") val id: String,
    @SerializedName("parent_id") val parentId: String?,
    @SerializedName("name") val name:String?,
    @SerializedName("type") val type :String,
    @SerializedName("display_type") val displayType: String?,
    @SerializedName("display_url") val displayUrl : String?,
    @SerializedName("target_link") val targetLink : String?,
    @SerializedName("position") val position : Int?,
    @SerializedName("file_name") val fileName : String?,
    @SerializedName("children") val children: List<AdvertiseModel>?,
):Serializable
