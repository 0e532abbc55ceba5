package com.melnovio.speed.utils

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.BrowserUserAgent

object KtorClient {
    // Each caller owns and closes its client, so a fresh one is built per call.
    fun newClient(): HttpClient {
        return HttpClient(CIO) {
            // Installs a browser-style User-Agent header on every request this client sends.
            BrowserUserAgent()
        }
    }
}
