/*
 * Declares the backend's HTTP endpoints for Retrofit, which generates the implementation. Each
 * suspend function sends one request and resumes with the response body converted into the named
 * DTO. The endpoints cover auth, catalog, NDEF templates, broadcasts, the app version manifest,
 * sync pushes and pulls, record encrypt and parse, and price encrypt and decrypt.
 */
package com.telletia.nfc.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL's path;
 * app/version.json sits outside the api/ prefix.
 */
interface ApiService {

    // Auth
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): UserDto

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    // Catalog
    @GET("api/catalog")
    suspend fun catalog(
        @Query("since") since: Int? = null,
        @Query("version") version: Int? = null,
    ): CatalogDto

    /**
     * Fetches only the catalog's version info, separately from the full catalog call, whose null
     * since or version arguments Retrofit leaves out of the query string.
     */
    @GET("api/catalog/version")
    suspend fun catalogVersion(): CatalogVersionDto

    // Templates
    @GET("api/ndef-templates")
    suspend fun ndefTemplates(): NdefTemplatesResponseDto

    // Broadcast
    @GET("api/broadcast")
    suspend fun broadcasts(): BroadcastListDto

    // App version manifest
    @GET("app/version.json")
    suspend fun appVersion(): AppVersionDto

    // Sync
    @POST("api/sync/records")
    suspend fun syncRecords(@Body body: SyncRecordsRequest): SyncRecordsResponse

    /**
     * Reads and writes post to separate endpoints but share the SyncEventsResponse result type.
     */
    @POST("api/sync/reads")
    suspend fun syncReads(@Body body: SyncReadsRequest): SyncEventsResponse

    @POST("api/sync/writes")
    suspend fun syncWrites(@Body body: SyncWritesRequest): SyncEventsResponse

    // Pull delta sync
    @GET("api/records")
    suspend fun pullRecords(@Query("updatedSince") updatedSince: String? = null): PullRecordsResponse

    // Parse / encrypt
    @POST("api/encrypt-record")
    suspend fun encryptRecord(@Body body: EncryptRecordRequest): EncryptRecordResponse

    @POST("api/parse")
    suspend fun parseRecord(@Body body: ParseRecordRequest): ParseRecordResponse

    // Price
    @POST("api/prices/encrypt")
    suspend fun encryptPrice(@Body body: PriceEncryptRequest): PriceEncryptResponse

    /**
     * Pairs with encryptPrice.
     */
    @POST("api/prices/decrypt")
    suspend fun decryptPrice(@Body body: PriceDecryptRequest): PriceDecryptResponse

    // Templates
    @GET("api/templates")
    suspend fun templates(): TemplatesResponseDto
}
