/*
 * Serializable holder for one device token, mapped to the JSON key device_token.
 */
package com.melnovio.speed.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenSpec(
    @SerialName(value = "device_token") val deviceToken: String
)
