package com.example.unitv.models

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the key user_info into this field. It stays null when the reply has no such key.
 */
data class UserApiResponse(
    @SerializedName("user_info") val userInfo: UserInfo?
)

data class UserInfo(
    val status: String?,
    // epoch seconds; null when the account never expires
    val exp_date: Long?
)
