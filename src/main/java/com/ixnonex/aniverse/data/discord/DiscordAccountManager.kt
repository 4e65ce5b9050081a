package com.ixnonex.aniverse.data.discord

import android.content.Context
import com.ixnonex.aniverse.data.StorageManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The Discord account linked for Rich Presence, kept in StorageManager. */
object DiscordAccountManager {
    private var storage: StorageManager? = null
    private val _accountState = MutableStateFlow<DiscordAccount?>(null)
    val accountState: StateFlow<DiscordAccount?> = _accountState.asStateFlow()

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun init(context: Context) {
        val store = StorageManager(context.applicationContext)
        storage = store
        _accountState.value = store.getDiscordAccount()
    }

    /** Presence is on unless the linked account turned it off. */
    fun isRpcEnabled(): Boolean = _accountState.value?.isRpcEnabled ?: true

    /** Stores a user token for presence; null removes it. Without a linked account, one holds just the token. */
    fun setUserToken(token: String?) {
        val account = (_accountState.value ?: DiscordAccount("", "", null, null, accessToken = ""))
            .copy(userToken = token?.takeIf { it.isNotBlank() })
        _accountState.value = account
        storage?.saveDiscordAccount(account)
    }

    /** Asks Discord whose token this is; succeeds with the username. */
    suspend fun validateDiscordToken(token: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://discord.com/api/v10/users/@me")
                .header("Authorization", token.trim())
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                Result.success(JSONObject(response.body?.string() ?: "").getString("username"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
