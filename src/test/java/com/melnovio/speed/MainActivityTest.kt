/*
 * Drives MainActivity under Robolectric and checks its WebView settings, the notification
 * permission request, the push token registration, pull-to-refresh and the back key. Each test
 * builds a fresh activity with `start()`. `awaitLog`, also used by Launcher, lets queued
 * main-looper work run until a tag shows up in the log.
 */
package com.melnovio.speed

import android.Manifest
import android.os.Looper
import android.view.KeyEvent
import android.webkit.CookieManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Idles the main looper until a message is logged under [tag], for at most 20 s. */
fun awaitLog(tag: String): String? {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        // Idling runs every task already queued on the main looper, so results posted from
        // background threads can log before the check below.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the first entry under the tag is returned; later messages are ignored.
        ShadowLog.getLogsForTag(tag).firstOrNull()?.let { return it.msg }
        Thread.sleep(50)
    }
    return null
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun opensPageWithJavaScriptDomStorageAndCookies() {
        val webView = start().speedApp
        assertEquals("https://entry-page.example/home", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun asksNotificationPermissionUntilGranted() {
        val asked = shadowOf(start()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)

        // After the grant, a second activity must not ask again, so no request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(start()).lastRequestedPermission)
    }

    @Test
    fun registersDeviceTokenWithPushBackend() {
        start()
        val response = awaitLog("response")
        // The whole logged message serves as the failure text. The message is expected to name the
        // endpoint path and the HTTP status.
        assertTrue(response.toString(), response!!.contains("register-to-topic, 200"))
    }

    @Test
    fun pullReloadsAndIndicatorStopsWhenPageFinished() {
        val activity = start()
        val layout = activity.swipeRefreshLayout!!
        // The refresh listener has no public getter, so reflection reads the private field
        // `mListener`; the test breaks if the library renames it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener
        // Calling the listener directly does not start the indicator, so it is set by hand first.
        layout.isRefreshing = true
        listener.onRefresh()
        assertEquals(1, shadowOf(activity.speedApp).reloadInvocations)
        assertTrue(layout.isRefreshing)

        // The WebView tells its client when the reloaded page has finished.
        activity.speedApp.webViewClient.onPageFinished(activity.speedApp, "https://entry-page.example/home")
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun backKeyGoesBackInHistoryOrFinishes() {
        val activity = start()
        val webView = shadowOf(activity.speedApp)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        webView.setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        // The count stays at 1, so `goBack` was not called again; the key finishes the activity
        // instead.
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
