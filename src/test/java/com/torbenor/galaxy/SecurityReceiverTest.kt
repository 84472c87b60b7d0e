package com.torbenor.galaxy

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import media.player.PlayerHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecurityReceiverTest {
    @Test
    fun logoffBroadcastAnswersTheSecurityCenterCallOnce() {
        val answers = mutableListOf<Any?>()
        PlayerHolder.playerCallback = object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        val context = RuntimeEnvironment.getApplication()
        for (message in listOf("deleteAccount", "closeModule")) {
            context.sendBroadcast(Intent("com.torbenor.security.logoff")
                .putExtra("status", "success").putExtra("message", message)
                .setComponent(ComponentName(context.packageName, "${context.packageName}.SecurityReceiver")))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf<Any?>("deleteAccount"), answers)
    }
}
