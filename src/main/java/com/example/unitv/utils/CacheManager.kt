/*
 * Keeps the user info and the stream list as JSON files in the app's private files directory, and
 * judges from the saved user info alone whether it still counts as valid. saveUserInfo writes the
 * file that hasValidUserCache reads, and clearCache deletes both files.
 */
package com.example.unitv.utils

import android.content.Context
import com.example.unitv.models.UserInfo
import com.google.gson.Gson
import java.io.File

object CacheManager {

    private const val USER_FILE = "user_info.json"
    private const val STREAMS_FILE = "streams.json"

    fun saveUserInfo(context: Context, userInfo: UserInfo) {
        File(context.filesDir, USER_FILE).writeText(Gson().toJson(userInfo))
    }

    fun hasValidUserCache(context: Context): Boolean {
        val file = File(context.filesDir, USER_FILE)
        if (!file.exists()) return false
        // Gson returns null for empty text, so an empty file also counts as invalid.
        val userInfo = Gson().fromJson(file.readText(), UserInfo::class.java) ?: return false
        val expDate = userInfo.exp_date
        // Status must be Active in any letter case, and exp_date, in epoch seconds, is scaled to
        // milliseconds before the clock comparison: 1700000000 becomes 1700000000000. A null date
        // never expires.
        return "Active".equals(userInfo.status, true) &&
                (expDate == null || expDate * 1000 > System.currentTimeMillis())
    }

    // Streams saved by the stream download, or null when there are none
    fun loadStreams(context: Context): List<*>? {
        val file = File(context.filesDir, STREAMS_FILE)
        return if (file.exists()) Gson().fromJson(file.readText(), List::class.java) else null
    }

    fun clearCache(context: Context) {
        File(context.filesDir, USER_FILE).delete()
        File(context.filesDir, STREAMS_FILE).delete()
    }
}
