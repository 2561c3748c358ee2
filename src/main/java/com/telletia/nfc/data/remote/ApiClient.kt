/*
 * Builds the backend client: an OkHttp client with fixed timeouts and a bearer-token interceptor,
 * wrapped in Retrofit with a kotlinx.serialization JSON converter. Each create call makes a fresh
 * client, and the SettingsStore passed in is consulted on every request.
 */
package com.telletia.nfc.data.remote

import com.telletia.nfc.data.SettingsStore
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/** Builds the Retrofit [ApiService] for the backend at a base URL. */
object ApiClient {
    /**
     * Response keys with no matching property are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun create(baseUrl: String, settings: SettingsStore): ApiService {
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // The stored token is read on every call, so a login takes effect at once.
            .addInterceptor { chain ->
                val token = settings.accessToken
                val req = chain.request()
                // With no stored token the request goes out unchanged, so calls made before login
                // still work; otherwise header() sets Authorization, replacing any value already
                // on the request.
                chain.proceed(if (token == null) req else req.newBuilder().header("Authorization", "Bearer $token").build())
            }
            .build()
        // Retrofit rejects a baseUrl whose path does not end in "/".
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }
}
