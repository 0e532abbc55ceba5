package com.melnovio.speed.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A DoH JSON reply. Property names match the JSON keys, except answer; Answer is absent when
 * there is no record.
 */
@Serializable
data class DnsResponse(
    val Status: Int,
    val TC: Boolean,
    val RD: Boolean,
    val RA: Boolean,
    val AD: Boolean,
    val CD: Boolean,
    val Question: List<DnsQuestion>,
    @SerialName("Answer") val answer: List<DnsAnswer> = emptyList())

/**
 * Echo of the asked name and its numeric record type, where 1 is an A record.
 */
@Serializable
data class DnsQuestion(
    val name: String,
    val type: Int)
