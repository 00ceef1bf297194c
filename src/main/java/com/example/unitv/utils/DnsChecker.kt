package com.example.unitv.utils

import android.content.SharedPreferences
import java.net.URL
import kotlin.concurrent.thread

object DnsChecker {

    // Address of the DNS panel, which answers the current server base URL as plain text
    var panelUrl = ""

    fun checkAndUpdateDns(prefs: SharedPreferences, callback: (String?) -> Unit) {
        // The callback runs on this new thread, not the main thread.
        thread {
            // Any read failure counts as a blank answer, so the saved baseUrl is used.
            val panelBaseUrl = try {
                URL(panelUrl).readText().trim()
            } catch (e: Exception) {
                ""
            }
            if (panelBaseUrl.isNotBlank()) {
                // A nonblank answer replaces the saved baseUrl before the callback runs.
                prefs.edit().putString("baseUrl", panelBaseUrl).apply()
                callback(panelBaseUrl)
            } else {
                callback(prefs.getString("baseUrl", null))
            }
        }
    }
}
