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

suspend fun fetchHtmlContent(url: String): String? {
    val httpClient: HttpClient = KtorClient.newClient()
    try {
        // Resolve the host over DoH, then request the resolved address with the original Host header.
        val cloudflareUrl = DoHProvider.cloudflareResolver(httpClient, url)

        val response: HttpResponse = httpClient.request("http://$cloudflareUrl/help") {
            method = HttpMethod.Get
            // The url argument goes into Host unchanged, so it must be a bare host name.
            header(HttpHeaders.Host, url)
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
