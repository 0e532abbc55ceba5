package com.melnovio.speed.utils

import android.util.Log
import com.melnovio.speed.config.DoHProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

suspend fun fetchHtmlContent(host: String): String? {
    val httpClient: HttpClient = KtorClient.newClient()
    try {
        // Resolve the host over DoH, then request the resolved address with the original Host header.
        val address = DoHProvider.cloudflareResolver(httpClient, host)

        val response: HttpResponse = httpClient.request("http://$address/help") {
            method = HttpMethod.Get
            // The host goes into the Host header unchanged, so it must be a bare host name.
            header(HttpHeaders.Host, host)
        }
        return response.bodyAsText()
    } catch (e: Exception) {
        // Any failure, including resolution, yields null, so callers must handle null.
        Log.e("Error fetch html content", e.message.toString())
        return null
    } finally {
        // Runs on success and failure alike, since each call builds its own client.
        httpClient.close()
    }
}
