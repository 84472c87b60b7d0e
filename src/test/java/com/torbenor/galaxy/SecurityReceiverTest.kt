/*
 * Checks that a pending securityCenter call takes the message of the first log-off broadcast
 * SecurityReceiver gets and keeps it when a second follows. Each broadcast is sent to the receiver
 * by explicit component, and the main looper is idled so it is delivered before the next one is
 * sent.
 */
package com.torbenor.galaxy

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.torbenor.galaxy.metronomeplugin.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecurityReceiverTest {
    @Test
    fun logoffBroadcastsAnswerTheSecurityCenterCallOnce() {
        val app = RunningApp()
        val reply = app.call("securityCenter", mapOf("token" to "t"))
        for (message in listOf("deleteAccount", "closeModule")) {
            app.activity.sendBroadcast(Intent("com.torbenor.security.logoff").putExtra("message", message)
                .setComponent(ComponentName(app.activity, SecurityReceiver::class.java)))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("deleteAccount", reply.result)
    }
}
