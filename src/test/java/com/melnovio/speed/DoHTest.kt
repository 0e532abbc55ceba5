/*
 * Checks the app's two network lookups against local test servers:
 * `DoHProvider.cloudflareResolver` reading an A record out of a DoH JSON reply, and
 * `fetchHtmlContent` getting a page by host name, each tried with one name that exists and one
 * that does not.
 */
package com.melnovio.speed

import com.melnovio.speed.config.DoHProvider
import com.melnovio.speed.utils.KtorClient
import com.melnovio.speed.utils.fetchHtmlContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the DoH and web stand-ins of stubs/StubServer.java, which the build starts. */
@RunWith(RobolectricTestRunner::class)
class DoHTest {
    @Test
    fun cloudflareResolverGivesFirstARecordOrNull(): Unit = runBlocking {
        // `use` closes the client once both lookups are done, even when an assert fails.
        KtorClient.newClient().use { client ->
            assertEquals("127.0.0.1", DoHProvider.cloudflareResolver(client, "one.one.one.one"))
            // The test expects this reply, Status 3 with no Answer, to come back as null.
            assertNull(DoHProvider.cloudflareResolver(client, "unknown.example"))
        }
    }

    @Test
    fun fetchHtmlContentGetsHelpPageOrNull(): Unit = runBlocking {
        // The `!!` turns a missing page into an exception here rather than an assert message.
        assertTrue(fetchHtmlContent("one.one.one.one")!!.contains("<h1>1.1.1.1 help</h1>"))
        assertNull(fetchHtmlContent("unknown.example"))
    }
}
