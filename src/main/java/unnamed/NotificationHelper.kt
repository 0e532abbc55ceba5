package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class NotificationHelper(private val context: Context) {
    /**
     * Asks for POST_NOTIFICATIONS where Android needs it (API 33 and up) and it is not yet granted.
     */
    fun checkAndRequestNotificationPermission(activity: Activity) {
        // Below API 33 the permission does not exist and needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }

    companion object {
        /**
         * Identifies this request in the activity's permission result callback.
         */
        const val REQUEST_CODE = 1001
    }
}
