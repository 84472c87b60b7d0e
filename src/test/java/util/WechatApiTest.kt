/*
 * Points WechatApi at a local WeixinOAuthServer through a system property and requests a path the
 * server has no answer for. It then checks that the handler gets exactly one REQUEST_FAILED
 * message.
 */
package util

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.torbenor.galaxy.metronomeplugin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import weixin.oauth.WeixinOAuthServer

@RunWith(RobolectricTestRunner::class)
class WechatApiTest {
    @Test
    fun answerOtherThanOkReachesHandlerAsRequestFailed() {
        val server = WeixinOAuthServer("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET")
        System.setProperty(WechatApi.BASE_PROPERTY, server.baseUrl())
        val received = mutableListOf<Int>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { received.add(msg.what) }
        }
        try {
            WechatApi.request(handler, "https://api.weixin.qq.com/sns/unknown", 4)
            waitUntil { received.isNotEmpty() }
        } finally {
            // Cleanup runs in finally, so a failed wait still stops the server and clears the
            // property for later tests.
            server.stop()
            System.clearProperty(WechatApi.BASE_PROPERTY)
        }
        assertEquals(listOf(WechatApi.REQUEST_FAILED), received)
    }
}
