/*
 * Wraps the remote API for sign-in, sign-up, sign-out and server-side price and record encryption,
 * returning each outcome as a Result instead of throwing. Login stores tokens, email and role in
 * settings and copies email and role into fields here; logout clears both. The price and record
 * calls only forward to the API and change no stored state.
 */
package com.telletia.nfc.data

import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.data.remote.ApiService
import com.telletia.nfc.data.remote.EncryptRecordRequest
import com.telletia.nfc.data.remote.LoginRequest
import com.telletia.nfc.data.remote.ParseRecordRequest
import com.telletia.nfc.data.remote.PriceDecryptRequest
import com.telletia.nfc.data.remote.PriceDecryptResponse
import com.telletia.nfc.data.remote.PriceEncryptRequest
import com.telletia.nfc.data.remote.RegisterRequest
import retrofit2.HttpException

class AuthRepository(
    private val api: ApiService,
    private val settings: SettingsStore,
) {
    /**
     * Computed on each read from the stored access token, so it follows token changes made through
     * settings.
     */
    val isLoggedIn: Boolean get() = settings.accessToken != null
    /**
     * Seeded from settings once, when the repository is built; afterwards only login and logout
     * change it.
     */
    var currentEmail: String? = settings.userEmail
        private set
    var currentRole: String? = settings.userRole
        private set

    /** True for the roles allowed to view prices (ADMIN, MANAGER). */
    val canViewPrices: Boolean get() = currentRole == "ADMIN" || currentRole == "MANAGER"

    suspend fun login(email: String, password: String): Result<Unit> = runCatching {
        val resp = api.login(LoginRequest(email.trim().lowercase(), password))
        settings.accessToken = resp.accessToken
        settings.refreshToken = resp.refreshToken
        // When the response has no user, this falls back to the email as typed, not the trimmed
        // lowercase form sent in the request.
        settings.userEmail = resp.user?.email ?: email
        settings.userRole = resp.user?.role
        // Read back from settings so the fields hold exactly what was stored.
        currentEmail = settings.userEmail
        currentRole = settings.userRole
    }

    /**
     * Registers an account and then logs in. [Result.success] with `true` if the login succeeded;
     * `false` if the login right after registration was refused with HTTP 403. Other failures are
     * returned as [Result.failure].
     */
    suspend fun register(email: String, password: String, displayName: String?): Result<Boolean> = runCatching {
        api.register(RegisterRequest(email.trim().lowercase(), password, displayName?.ifBlank { null }))
        try {
            // getOrThrow rethrows the failure that login wrapped, so an HttpException can reach
            // the catch below.
            login(email, password).getOrThrow()
            true
        } catch (e: HttpException) {
            if (e.code() != 403) throw e
            false
        }
    }

    fun logout() {
        settings.clearTokens()
        settings.userEmail = null
        settings.userRole = null
        currentEmail = null
        currentRole = null
    }

    /**
     * Either amount may be null; the server's ciphertext string is returned as the success value.
     */
    suspend fun encryptPrice(saleCents: Int?, finalCents: Int?): Result<String> = runCatching {
        api.encryptPrice(PriceEncryptRequest(saleCents, finalCents)).ciphertext
    }

    suspend fun decryptPrice(ciphertextBase64: String): Result<PriceDecryptResponse> =
        runCatching { api.decryptPrice(PriceDecryptRequest(ciphertextBase64)) }

    /** Encrypts a record on the server and returns the resulting blob. */
    suspend fun encryptRecord(record: ClearFlowRecord): Result<String> = runCatching {
        api.encryptRecord(EncryptRecordRequest(record)).blob
    }

    /**
     * The PIN goes to the server along with the blob; any API error becomes a failed Result.
     */
    suspend fun parseRecord(blobBase64: String, pin: String): Result<ClearFlowRecord> = runCatching {
        api.parseRecord(ParseRecordRequest(blobBase64, pin)).record
    }
}
