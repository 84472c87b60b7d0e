package util

import android.os.Handler
import android.os.Looper
import android.os.Message
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import weixin.oauth.WeixinOAuthServer

@RunWith(RobolectricTestRunner::class)
class WechatApiTest {
    private val server = WeixinOAuthServer("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET")
    private val received = mutableListOf<Message>()
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            received.add(Message.obtain(msg))
        }
    }

    init {
        System.setProperty(WechatApi.BASE_PROPERTY, server.baseUrl())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(WechatApi.BASE_PROPERTY)
    }

    private fun requestAndWait(url: String, what: Int): Message {
        WechatApi.request(handler, url, what)
        val deadline = System.currentTimeMillis() + 10_000
        while (received.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return received.removeAt(0)
    }

    @Test
    fun bodyReachesHandlerAsWhatWithResult() {
        val code = server.authorize("Ada", "snsapi_userinfo")
        val message = requestAndWait("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=$code&grant_type=authorization_code", 1)
        assertEquals(1, message.what)
        val token = JSONObject(message.data.getString("result")!!)
        assertEquals("snsapi_userinfo", token.getString("scope"))

        val check = requestAndWait("https://api.weixin.qq.com/sns/auth?access_token=${token.getString("access_token")}&openid=${token.getString("openid")}", 2)
        assertEquals(0, JSONObject(check.data.getString("result")!!).getInt("errcode"))
    }

    @Test
    fun failedRequestsReachHandlerAsRequestFailed() {
        assertEquals(WechatApi.REQUEST_FAILED, requestAndWait("https://api.weixin.qq.com/sns/unknown", 4).what)
        server.stop()
        assertEquals(WechatApi.REQUEST_FAILED, requestAndWait("https://api.weixin.qq.com/sns/userinfo?access_token=a&openid=b", 4).what)
    }
}
