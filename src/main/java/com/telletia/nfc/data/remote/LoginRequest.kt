package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/** Request body for a login. */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
