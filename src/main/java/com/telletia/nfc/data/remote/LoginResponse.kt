package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/** Tokens for the logged-in account; [user] may be absent. */
@Serializable
data class LoginResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val user: UserDto? = null,
)
