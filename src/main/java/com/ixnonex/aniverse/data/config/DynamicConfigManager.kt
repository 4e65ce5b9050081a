/*
 * Holds the active provider list and a map of worker URLs as StateFlows, seeded with built-in
 * defaults and replaced when remote config arrives. Observers collect the public flows, while the
 * getters read the current snapshot at call time. Both update methods ignore empty input, so the
 * defaults stay in force until a non-empty config is applied.
 */
package com.ixnonex.aniverse.data.config

import com.ixnonex.aniverse.data.DEFAULT_STATIC_PROVIDERS
import com.ixnonex.aniverse.data.Provider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DynamicConfigManager {

    private val _activeProviders = MutableStateFlow<List<Provider>>(DEFAULT_STATIC_PROVIDERS)
    val activeProviders: StateFlow<List<Provider>> = _activeProviders.asStateFlow()

    private val _workerConfigs = MutableStateFlow<Map<String, String>>(
        mapOf(
            "zenkai_stream_proxy" to "https://stream-proxy.worker-one.example",
            "manga_worker_origin" to "https://manga-worker.worker-one.example",
            "manga_proxy_origin" to "https://manga-proxy.worker-two.example",
            "dekho_direct_worker" to "https://dekho-resolver.worker-one.example",
            "direct_multi_worker" to "https://multi-resolver.worker-three.example/api/resolve"
        )
    )
    val workerConfigs: StateFlow<Map<String, String>> = _workerConfigs.asStateFlow()

    fun updateProviders(servers: List<Provider>) {
        if (servers.isNotEmpty()) {
            // Server list first, then static providers whose id the server doesn't list
            val serverIds = servers.map { it.id }.toSet()
            val staticOnly = DEFAULT_STATIC_PROVIDERS.filterNot { serverIds.contains(it.id) }
            // For example, servers [A, B] with static [B, C] give [A, B, C], where B is the
            // server's copy and C is added after.
            _activeProviders.value = servers + staticOnly
        }
    }

    fun updateWorkerConfigs(configs: Map<String, String>) {
        if (configs.isNotEmpty()) {
            // Map addition keeps existing keys and lets incoming values replace matching ones.
            _workerConfigs.value = _workerConfigs.value + configs
        }
    }

    fun getWorkerUrl(key: String, fallback: String): String {
        // A blank stored value counts as missing, so the caller's fallback is returned.
        return _workerConfigs.value[key]?.takeIf { it.isNotBlank() } ?: fallback
    }

    fun getCurrentProviders(): List<Provider> = _activeProviders.value

    /**
     * Sub providers are those flagged neither dub nor multi; a provider flagged both appears in
     * both the dub and multi lists.
     */
    fun getCurrentSubProviders(): List<Provider> = _activeProviders.value.filter { !it.isDub && !it.isMulti }

    fun getCurrentDubProviders(): List<Provider> = _activeProviders.value.filter { it.isDub }

    fun getCurrentMultiProviders(): List<Provider> = _activeProviders.value.filter { it.isMulti }
}
