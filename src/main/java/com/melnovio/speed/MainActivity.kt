/*
 * Shows a full-screen WebView that opens a fixed home page, with pull-to-refresh, back-key
 * navigation through the page history, and cookies accepted, third-party ones included. On
 * creation it checks notification permission through NotificationHelper, fetches the Firebase
 * messaging token and posts it as JSON to a registration endpoint, then sets up cookies and loads
 * the page. The refresh listener reloads the page and installs a client whose page-finished
 * callback stops the spinner. Other helpers load fetched HTML under a base URL, set up another
 * WebView on a fixed page, and delete the cache directory recursively.
 */
package com.melnovio.speed

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.melnovio.speed.data.DeviceTokenSpec
import com.melnovio.speed.utils.KtorClient
import com.melnovio.speed.utils.fetchHtmlContent
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import unnamed.NotificationHelper

class MainActivity : AppCompatActivity () {
    private lateinit var notificationHelper: NotificationHelper
    /**
     * Log tag used for the token fetch and post errors; other log calls use their own literal
     * tags.
     */
    val TAG = "FCM_MAIN"
    lateinit var speedApp: WebView;
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Start page that webViewSetup loads once in onCreate.
     */
    private val host = "https://entry-page.example/home";

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        speedApp = findViewById(R.id.speed);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        notificationHelper = NotificationHelper(this)
        notificationHelper.checkAndRequestNotificationPermission(this)
        registerDeviceToken();
        // Must come after findViewById, because acceptCookie reads the lateinit speedApp, and
        // reading it before assignment throws.
        acceptCookie();
        webViewSetup();

        // Configure SwipeRefreshLayout
        swipeRefreshLayout?.setOnRefreshListener {
            // Handle the refresh event
            speedApp.reload(); // Reload the page
            // Replaces the client set in webViewSetup, and it stays in place after the refresh, so
            // every later page finish also sets isRefreshing to false, which has no effect when no
            // refresh is shown.
            speedApp.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    swipeRefreshLayout?.isRefreshing = false
                }
            }
        }

    }

    /**
     * The back key steps back through the WebView history and closes the activity only when no
     * history is left; the key is consumed either way, and all other keys go to the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (speedApp.canGoBack()) {
                        speedApp.goBack()
                    } else {
                        // No history left, close the activity
                        finish()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun acceptCookie() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(speedApp, true)
    }

    private fun dohWebViewSetup() {
        val domain = "one.one.one.one";
        // The fetch runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val htmlContent = fetchHtmlContent(domain)
            val baseUrl = "https://$domain";
            try {
                // Null or empty content leaves the WebView unchanged; the base URL lets relative
                // links in the HTML resolve against the domain.
                htmlContent?.let {
                    if (it.isNotEmpty()) {
                        speedApp.loadDataWithBaseURL(baseUrl, it, "text/html", "UTF-8", null)

                    }
                }
            } catch (e: Exception) {
                Log.e("Error setup webview", e.message.toString())
            }

        }
    }

    private fun webViewSetup() {
        speedApp.webViewClient = object : WebViewClient() {
        };
        speedApp.loadUrl(host);
        speedApp.settings.domStorageEnabled = true
        speedApp.settings.javaScriptEnabled = true
    }

    private fun setupWebView(webView: WebView, okHttpClient: OkHttpClient) {
        webView.webViewClient = object : WebViewClient() {
        };
        webView.loadUrl("https://1.1.1.1/help");
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Turns on remote debugging for every WebView in the app process, not only this one.
        WebView.setWebContentsDebuggingEnabled(true)
    }

    private fun registerDeviceToken() {
        // A new client is created for each registration and closed in the finally block once the
        // post finishes or fails, or at once when no token is fetched.
        val ktor = KtorClient.newClient();
        // The token arrives asynchronously; on failure the listener returns after closing the
        // client, and no post is made.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                ktor.close()
                return@addOnCompleteListener
            }
            val pathUrl = "https://push-api.example/fcm/register-to-topic"

            // The post runs in lifecycleScope, so it is cancelled if the activity is destroyed
            // first; the finally block still closes the client.
            lifecycleScope.launch {
                try {
                    val tokenSpecRequest = DeviceTokenSpec(
                        deviceToken = task.result,
                    )
                    // The body is sent as an already encoded JSON string, and the Accept header
                    // asks for a JSON reply.
                    val body = Json.encodeToString<DeviceTokenSpec>(tokenSpecRequest);
                    Log.w("token", "Device token received");
                    val response: HttpResponse = ktor.post {
                        url(pathUrl)
                        setBody(body)
                        header(HttpHeaders.Accept, ContentType.Application.Json)
                    }
                    Log.w("response", response.toString());
                } catch (e: Exception) {
                    Log.e(TAG, "Error posting device token", e);
                } finally {
                    ktor.close()
                }
            }
        }
    }

    /**
     * Any exception thrown while deleting is printed, and the method returns normally.
     */
    private fun clearCache() {
        try {
            val dir = this.cacheDir
            if (dir != null && dir.isDirectory) {
                deleteDir(dir)
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes children depth-first before the directory itself and stops at the first failure. For
     * example, with files a and b, it deletes a, then b, then the directory, and returns true; if
     * deleting a fails, b and the directory stay and the result is false. A null or missing path
     * returns false.
     */
    private fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (child in children) {
                    val success = deleteDir(File(dir, child))
                    if (!success) {
                        return false
                    }
                }
            }
            dir.delete()
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }


}
