package com.ixnonex.aniverse.data.supabase

import com.ixnonex.aniverse.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import kotlinx.serialization.json.Json

/**
 * The one shared Supabase client, pointed by BuildConfig.SUPABASE_URL / SUPABASE_ANON_KEY
 * (build settings -Dsupabase.url / -Dsupabase.anon.key). It is built on first use: with an empty
 * URL that first use throws, inside the callers' try blocks, so the app starts without a back end.
 */
object SupabaseManager {
    val client: SupabaseClient by lazy { create(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY) }

    fun create(supabaseUrl: String, supabaseKey: String): SupabaseClient {
        // supabase-kt would read an empty URL as https://localhost.
        require(supabaseUrl.isNotBlank()) { "SUPABASE_URL is not set" }
        return createSupabaseClient(supabaseUrl, supabaseKey) {
            // Rows decode with missing or null columns taking the models' defaults.
            defaultSerializer = KotlinXSerializer(Json { ignoreUnknownKeys = true; coerceInputValues = true })
            install(Auth) {
                // OAuth returns to the app's zenkai://login-callback link.
                scheme = "zenkai"
                host = "login-callback"
            }
            install(Postgrest)
            install(Storage)
        }
    }
}
