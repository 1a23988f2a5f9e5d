/*
 * Member message record as Gson reads it. Each property takes its JSON key from its
 * SerializedName, and here every key matches the property name.
 */
package com.obnerel.lite.app.api.response

import com.google.gson.annotations.SerializedName

/**
 * Every field is a String, including unreadCount and the start and end created times. Counts and
 * times therefore arrive as text and must be converted before any arithmetic or comparison.
 */
class MemberMessageData(
    @SerializedName("currency") val currency: String,
    @SerializedName("endCreatedTime") val endCreatedTime: String,
    @SerializedName("groupId") val groupId: String,
    @SerializedName("groupMessageId") val groupMessageId: String,
    @SerializedName("groupMessageType")    val groupMessageType: String,
    @SerializedName("login") val login: String,
    @SerializedName("memberMessageId") val memberMessageId: String,
    @SerializedName("merchantCode") val merchantCode: String,
    @SerializedName("message") val message: String,
    @SerializedName("messageStatus") val messageStatus: String,
    @SerializedName("name") val name: String,
    @SerializedName("startCreatedTime") val startCreatedTime: String,
    @SerializedName("title") val title: String,
    @SerializedName("unreadCount") val unreadCount: String
)
