// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers to
// issue a token: it makes a random token once per process and hands it out as a completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val generated = UUID.randomUUID().toString()

    /**
     * Never fails, unlike Firebase's token Task.
     */
    val token: Task<String>
        get() = Tasks.forResult(generated)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
