/*
 * Resolves a host name over DNS-over-HTTPS by sending a JSON-format GET query to Cloudflare
 * through the caller's Ktor client, then decoding the body into DnsResponse and returning the
 * first answer's data. Any failure is logged and turned into null.
 */
package com.melnovio.speed.config

import android.util.Log
import com.melnovio.speed.data.DnsResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json

object DoHProvider {
    private const val CLOUDFLARE_DNS_QUERY = "https://cloudflare-dns.com/dns-query"
    suspend fun cloudflareResolver(client: HttpClient, host: String): String? {
        return try {
            val builder = HttpRequestBuilder().apply {
                this.url(CLOUDFLARE_DNS_QUERY)
                header(HttpHeaders.Accept, "application/dns-json")
                parameter("name", host)
                // Only A records are asked for, so any result is an IPv4 address.
                parameter("type", "A")
                method = HttpMethod.Get
            }
            // An empty answer list gives null rather than throwing.
            HttpStatement(builder, client).execute().bodyAsText().let { body ->
                Json.decodeFromString<DnsResponse>(body).answer.firstOrNull()?.data
            }
        } catch (e: Exception) {
            Log.e("Error resolving dns", e.message.toString())
            null
        }
    }

}
