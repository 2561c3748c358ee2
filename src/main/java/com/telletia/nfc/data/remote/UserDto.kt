package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

// ─── Users ───────────────────────────────────────────────────────────────────

@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val role: String
)
