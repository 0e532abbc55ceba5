/*
 * Runs MainActivity through its full lifecycle under Robolectric and prints what it ends up with,
 * waiting up to 20 s, through `awaitLog`, for the background token registration to log its reply.
 */
package com.melnovio.speed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start command: opens MainActivity in Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Loaded page: " + shadowOf(activity.speedApp).lastLoadedUrl)
        println("JavaScript enabled: " + activity.speedApp.settings.javaScriptEnabled)
        // The `?.` calls print null when no permission request was made.
        println("Permission asked: " + shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString())
        println("Token registration: " + awaitLog("response"))
    }
}
