/*
 * Models one device registration record, decoded from JSON with kotlinx.serialization.
 */
package com.welvavex.unity.ws

import kotlinx.serialization.Serializable

/**
 * Of its properties, only the three timestamp fields accept a JSON null.
 */
@Serializable
data class NotificationDevicesResponse(
    val token: String,
    val platform: String,
    val id: String,
    val userId: String,
    val tenant: String,
    val updatedAt: String?,
    val createdAt: String?,
    val tokenExpirationDate: String?,
)
