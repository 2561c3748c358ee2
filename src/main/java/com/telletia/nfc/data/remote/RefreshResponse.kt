/*
 * Serializable refresh result with an access token; an absent role decodes as null.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponse(val accessToken: String, val role: String? = null)
