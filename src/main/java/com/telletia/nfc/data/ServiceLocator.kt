/*
 * Builds the data layer once from a Context and exposes it as global read-only properties.
 * Settings are created first because the backend URL may come from a stored override; then the API
 * client and database are built and passed to the repositories. Reading any property before init
 * throws.
 */
package com.telletia.nfc.data

import android.content.Context
import com.telletia.nfc.R
import com.telletia.nfc.data.local.AppDatabase
import com.telletia.nfc.data.remote.ApiClient
import com.telletia.nfc.data.remote.ApiService

/**
 * Tiny manual service locator. Must be initialized once before any dependency is used.
 */
object ServiceLocator {
    lateinit var settings: SettingsStore
        private set
    lateinit var api: ApiService
        private set
    lateinit var baseUrl: String
        private set
    lateinit var catalogRepository: CatalogRepository
        private set
    lateinit var recordRepository: RecordRepository
        private set
    lateinit var eventRepository: EventRepository
        private set
    lateinit var authRepository: AuthRepository
        private set

    /**
     * Volatile, so a thread that sees true also sees every property assigned before it.
     */
    @Volatile private var initialized = false

    fun init(context: Context) {
        // This check skips locking after setup; the check inside the lock stops a thread that
        // waited for the lock from building everything a second time.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // Only the application context is passed on, so no Activity is held.
            val app = context.applicationContext
            settings = SettingsStore(app)
            // A stored override is used unless it is null or blank, such as "  ". Otherwise the
            // URL comes from string resources.
            baseUrl = settings.baseUrlOverride?.takeIf { it.isNotBlank() }
                ?: app.getString(R.string.backend_base_url)
            api = ApiClient.create(baseUrl, settings)
            val db = AppDatabase.get(app)
            catalogRepository = CatalogRepository(api, db.catalogDao())
            recordRepository = RecordRepository(api, db.tagRecordDao(), settings)
            eventRepository = EventRepository(api, db.tagEventDao(), settings)
            authRepository = AuthRepository(api, settings)
            // Set last, so the lock-free check passes only after every dependency exists. If any
            // constructor throws, the flag stays false and a later init starts over.
            initialized = true
        }
    }
}
