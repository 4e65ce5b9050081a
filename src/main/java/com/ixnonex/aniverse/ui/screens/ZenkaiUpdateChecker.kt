package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

import java.net.URL

import org.json.JSONObject

suspend fun checkForUpdate(updateAvailable: MutableState<String>) {
    try {
        val url = URL("https://api.github.com/repos/example-user/Zenkai/releases/latest")
        val jsonString = url.readText()
        val json = JSONObject(jsonString)
        val tag = json.optString("tag_name", "")
        // Every "v" is removed. The result is compared by plain string inequality, so any other
        // version counts as an update.
        val currentTag = tag.replace("v", "")
        if (currentTag.isNotEmpty() && currentTag != "1.1.3") {
            updateAvailable.value = tag
        }
    } catch (e: Exception) { }
}
