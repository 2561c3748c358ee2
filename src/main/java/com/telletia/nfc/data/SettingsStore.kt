/*
 * Holds tokens, user details, the backend URL override, UI choices, broadcast and update
 * bookkeeping, cached template JSON and a per-install id in one SharedPreferences file. An
 * encrypted file is preferred. Each property reads its key on every get and has no in-memory copy.
 * Each set writes through apply(), which is asynchronous, although a get right after a set already
 * returns the new value. ServiceLocator creates one instance and shares it with the API client and
 * repositories.
 */
package com.telletia.nfc.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Encrypted key-value store for secrets and app settings (access/refresh tokens,
 * user role, backend base-URL override). [EncryptedSharedPreferences] is backed
 * by the Android Keystore.
 */
class SettingsStore(context: Context) {

    /**
     * Key names are encrypted deterministically with AES-256-SIV, so lookup by name still works.
     * Values are encrypted with AES-256-GCM. Any Throwable switches to a plain private file
     * instead. It is a separate file, so values saved in the encrypted one are not visible while
     * the fallback is in use.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "clearflow-secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Throwable) {
        // Fall back to plain prefs if the encrypted store can't be created.
        context.getSharedPreferences("clearflow-fallback", Context.MODE_PRIVATE)
    }

    /**
     * For every nullable string property here, assigning null removes the key, since putString
     * with a null value acts as remove. The getter then returns null again.
     */
    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS, null)
        set(value) = prefs.edit().putString(KEY_ACCESS, value).apply()

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
        set(value) = prefs.edit().putString(KEY_REFRESH, value).apply()

    var userEmail: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit().putString(KEY_EMAIL, value).apply()

    var userRole: String?
        get() = prefs.getString(KEY_ROLE, null)
        set(value) = prefs.edit().putString(KEY_ROLE, value).apply()

    /**
     * Read only inside ServiceLocator.init, which runs once per process. A new value therefore
     * takes effect only after a restart, and a blank value falls back to the built-in URL.
     */
    var baseUrlOverride: String?
        get() = prefs.getString(KEY_BASE_URL, null)
        set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    /**
     * Defaults to true, so the dark theme is on until the user turns it off.
     */
    var darkTheme: Boolean
        get() = prefs.getBoolean(KEY_DARK, true)
        set(value) = prefs.edit().putBoolean(KEY_DARK, value).apply()

    /** Chip type the user last selected. */
    var chipOverride: String?
        get() = prefs.getString(KEY_CHIP, null)
        set(value) = prefs.edit().putString(KEY_CHIP, value).apply()

    /** Id of the last broadcast seen. */
    var lastSeenBroadcastId: String?
        get() = prefs.getString(KEY_LAST_BROADCAST, null)
        set(value) = prefs.edit().putString(KEY_LAST_BROADCAST, value).apply()

    /** Ids of broadcasts already shown. */
    var seenBroadcastIds: Set<String>
        get() = prefs.getStringSet(KEY_SEEN_BROADCASTS, emptySet())?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_SEEN_BROADCASTS, value).apply()

    /** Update version code the user last dismissed. */
    var lastDismissedUpdateCode: Int
        get() = prefs.getInt(KEY_DISMISSED_UPDATE, 0)
        set(value) = prefs.edit().putInt(KEY_DISMISSED_UPDATE, value).apply()

    /** Serialized local product templates. */
    var localTemplatesJson: String?
        get() = prefs.getString(KEY_LOCAL_TEMPLATES, null)
        set(value) = prefs.edit().putString(KEY_LOCAL_TEMPLATES, value).apply()

    /** Cached public product templates. */
    var publicTemplatesJson: String?
        get() = prefs.getString(KEY_PUBLIC_TEMPLATES, null)
        set(value) = prefs.edit().putString(KEY_PUBLIC_TEMPLATES, value).apply()

    /** Serialized local NDEF profile templates. */
    var localNdefTemplatesJson: String?
        get() = prefs.getString(KEY_LOCAL_NDEF_TEMPLATES, null)
        set(value) = prefs.edit().putString(KEY_LOCAL_NDEF_TEMPLATES, value).apply()

    /** Cached public NDEF profile templates. */
    var publicNdefTemplatesJson: String?
        get() = prefs.getString(KEY_PUBLIC_NDEF_TEMPLATES, null)
        set(value) = prefs.edit().putString(KEY_PUBLIC_NDEF_TEMPLATES, value).apply()

    /** Serialized classic keys (JSON). */
    var classicKeysJson: String?
        get() = prefs.getString(KEY_CLASSIC_KEYS, null)
        set(value) = prefs.edit().putString(KEY_CLASSIC_KEYS, value).apply()

    /** Stable per-install id, generated on first use. */
    val deviceId: String
        get() {
            // The id is created lazily. The first read stores a random UUID string, and later
            // reads return that same string. It lives only in these prefs, so clearing app data or
            // switching to the fallback file yields a new id.
            var id = prefs.getString(KEY_DEVICE, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_DEVICE, id).apply()
            }
            return id
        }

    fun clearTokens() {
        // Only the two tokens are removed, in a single edit. Email, role and all other settings
        // survive a sign-out that calls this.
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    /**
     * These strings are the stored key names. Renaming one leaves the existing value unreachable,
     * and the property reads as its default again.
     */
    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EMAIL = "user_email"
        const val KEY_ROLE = "user_role"
        const val KEY_BASE_URL = "base_url_override"
        const val KEY_CHIP = "chip_override"
        const val KEY_CLASSIC_KEYS = "classic_keys"
        const val KEY_DARK = "dark_theme"
        const val KEY_DEVICE = "device_id"
        const val KEY_LOCAL_TEMPLATES = "local_product_templates"
        const val KEY_PUBLIC_TEMPLATES = "public_product_templates"
        const val KEY_LOCAL_NDEF_TEMPLATES = "local_ndef_templates"
        const val KEY_PUBLIC_NDEF_TEMPLATES = "public_ndef_templates"
        const val KEY_LAST_BROADCAST = "last_seen_broadcast_id"
        const val KEY_SEEN_BROADCASTS = "seen_broadcast_ids"
        const val KEY_DISMISSED_UPDATE = "last_dismissed_update_code"
    }
}
