/*
 * Wraps one required refresh token, with no default, for kotlinx.serialization.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
