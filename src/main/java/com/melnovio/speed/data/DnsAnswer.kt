/*
 * One record of a JSON DNS answer, with data holding the resolved value.
 */
package com.melnovio.speed.data

import kotlinx.serialization.Serializable

@Serializable
data class DnsAnswer(
    val data: String,
    val type: Int,
    val TTL: Int,
    val name: String)
