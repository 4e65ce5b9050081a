package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import java.net.URL

import org.json.JSONObject

suspend fun checkForUpdate(updateAvailable: MutableState<String>) {
    try {
        val url = URL("https://api.github.com/repos/example-user/Zenkai/releases/latest")
        val jsonString = url.readText()
        val json = JSONObject(jsonString)
        val tag = json.optString("tag_name", "")
        // Every "v" is removed. Only a release that isNewerVersion finds later than the current
        // version counts as an update.
        val currentTag = tag.replace("v", "")
        if (currentTag.isNotEmpty() && isNewerVersion(tag, "1.1.3")) {
            updateAvailable.value = tag
        }
    } catch (e: Exception) { }
}

/**
 * The release App() offers as an update, or null; the check itself is CheckForUpdate.kt's.
 */
suspend fun checkForZenkaiUpdate(): ZenkaiRelease? {
    val release = mutableStateOf<ZenkaiRelease?>(null)
    com.ixnonex.aniverse.checkForUpdate(release)
    return release.value
}

/**
 * True when tag is a later version than current. A leading "v" is ignored, parts are compared as
 * numbers and a missing part counts as 0 ("v1.6" is newer than "1.5.3", "1.5" equals "1.5.0").
 */
fun isNewerVersion(tag: String, current: String): Boolean {
    fun parts(v: String) = v.trim().removePrefix("v").removePrefix("V").split('.')
        .map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
    val new = parts(tag)
    val old = parts(current)
    for (i in 0 until maxOf(new.size, old.size)) {
        val a = new.getOrElse(i) { 0 }
        val b = old.getOrElse(i) { 0 }
        if (a != b) return a > b
    }
    return false
}
