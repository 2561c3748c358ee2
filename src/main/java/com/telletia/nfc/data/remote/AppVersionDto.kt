package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/** Manifest served at /app/version.json on the backend host. */
@Serializable
data class AppVersionDto(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String? = null,
    val notes: String? = null,
    val mandatory: Boolean = false
)
