/*
 * Each test starts a job on MainActivity's channel and takes the intent the app started for the
 * com.tencent.mm package. It answers as WeChat would, by creating WXEntryActivity with an SDK
 * response bundle and the message extras the SDK checks. A local WeixinOAuthServer sits behind
 * WechatApi's base-URL property for the token and user-info requests that follow a login.
 */
package wechat

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.a.a as WechatChecksum
import com.tencent.mm.opensdk.constants.Build as WechatBuild
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.torbenor.galaxy.metronomeplugin.MainActivity
import com.torbenor.galaxy.metronomeplugin.RunningApp
import com.torbenor.galaxy.metronomeplugin.waitUntil
import com.torbenor.galaxy.wxapi.WXEntryActivity
import io.flutter.embedding.engine.dart.DartReply
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.WechatApi
import weixin.oauth.WeixinOAuthServer

/** The WeChat jobs of MainActivity's channel, with the test playing Dart and the WeChat app. */
@RunWith(RobolectricTestRunner::class)
class WechatJobsTest {
    private val server = WeixinOAuthServer(AppContextHolder.APP_ID, PluginRegistry.APP_SECRET)
    private val app = RuntimeEnvironment.getApplication()
    private val main = RunningApp()

    init {
        System.setProperty(WechatApi.BASE_PROPERTY, server.baseUrl())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(WechatApi.BASE_PROPERTY)
    }

    /** What the app last asked of the WeChat app. */
    private fun requestToWechat(): Intent = shadowOf(app).nextStartedActivity.also { assertEquals("com.tencent.mm", it.component!!.packageName) }

    /** The WeChat app answers through the app's WXEntryActivity. */
    private fun wechatAnswers(bundle: Bundle, command: Int) {
        val content = "weixin://sendresp?appid=" + AppContextHolder.APP_ID
        // The command type picks the kind of message: 1 carries a login response, 19 a
        // mini-program launch response and 4 a request from WeChat, as the tests below use them.
        val intent = Intent(app, WXEntryActivity::class.java).putExtras(bundle)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", WechatBuild.SDK_INT)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WechatChecksum.a(content, WechatBuild.SDK_INT, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", command)
        // Only create() runs, so whatever the activity does with the answer must happen in
        // onCreate for these tests to see it.
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).create()
    }

    private fun loginAnswer(errCode: Int, code: String?) = Bundle().also {
        SendAuth.Resp().apply { this.errCode = errCode; this.code = code }.toBundle(it)
    }

    /**
     * Waits through waitUntil until the reply is answered, then gives its result.
     */
    private fun await(reply: DartReply): Any? = reply.also { waitUntil { it.isAnswered } }.result

    @Test
    fun obtainWechatInfoGivesTheUserInfoJson() {
        val reply = main.call("obtainWechatInfo")
        // The code is issued for the same scope that the app's login request named.
        val scope = requestToWechat().getStringExtra("_wxapi_sendauth_req_scope")!!
        wechatAnswers(loginAnswer(BaseResp.ErrCode.ERR_OK, server.authorize("Ada", scope)), 1)
        assertEquals("Ada", JSONObject(await(reply) as String).getString("nickname"))
    }

    @Test
    fun expiredTokenIsRefreshedBeforeTheUserInfo() {
        val reply = main.call("obtainWechatInfo")
        wechatAnswers(loginAnswer(BaseResp.ErrCode.ERR_OK, server.authorize("Bo", "snsapi_userinfo")), 1)
        // the token is issued (step 1 waits on the main looper) and expires before the auth check
        val end = System.currentTimeMillis() + 10_000
        // Polls every 10 ms, for at most 10 s, until expireAccessTokens reports at least one token
        // expired.
        while (server.expireAccessTokens() == 0 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals("Bo", JSONObject(await(reply) as String).getString("nickname"))
    }

    @Test
    fun refusedCancelledFailedAndUnreachableLoginsAnswerErrorCodes() {
        // In order, the four codes give errcode 403, 40014, 501 and 500. The last is ERR_OK with
        // the server stopped first, so the login succeeds but the request that follows cannot
        // reach the server.
        val answers = listOf(BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_SENT_FAILED, BaseResp.ErrCode.ERR_OK).map { errCode ->
            if (errCode == BaseResp.ErrCode.ERR_OK) server.stop()
            val reply = main.call("obtainWechatInfo")
            wechatAnswers(loginAnswer(errCode, "c"), 1)
            await(reply)
        }
        assertEquals(listOf("{\"errcode\":403}", "{\"errcode\":40014}", "{\"errcode\":501}", "{\"errcode\":500}"), answers)
    }

    @Test
    fun jumpMiniProgramAsksWechatAndItsAnswerReachesTheChannel() {
        // The provider is registered under the authority the SDK queries, so the launch is
        // recorded in launches without any WeChat app installed.
        val wechat = Robolectric.buildContentProvider(WechatProvider::class.java).create("com.tencent.mm.sdk.comm.provider").get()
        val reply = main.call("jumpMiniProgram", mapOf("path" to "pages/index"))
        assertEquals(true, reply.result)
        // The first four selection arguments are the app id, the mini program id, the path and
        // "0"; any further ones are not checked.
        assertEquals(listOf(AppContextHolder.APP_ID, MiniProgramHelper.MINI_PROGRAM_ID, "pages/index", "0"), wechat.launches.single().take(4))
        wechatAnswers(Bundle().also { WXLaunchMiniProgram.Resp().apply { extMsg = "opened" }.toBundle(it) }, 19)
        assertEquals(listOf("opened"), main.sent("miniProgramResult"))
    }

    @Test
    fun shareWechatSendsTheImageToTheChannelsScene() {
        val image = File(app.cacheDir, "share.png")
        // A real 4×4 PNG is written so the app has an image file to load.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        main.call("shareWechat", mapOf("imagePath" to image.path, "channel" to 1))
        val request = requestToWechat()
        // Dart's channel 1 arrives as the request's scene, and the image bytes travel in the same
        // request.
        assertEquals(1, request.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
        assert(request.getByteArrayExtra("_wximageobject_imageData")!!.isNotEmpty())
    }

    @Test
    fun wechatRequestType4OpensTheApp() {
        val bundle = Bundle().also { ShowMessageFromWX.Req().apply { message = WXMediaMessage() }.toBundle(it) }
        wechatAnswers(bundle, 4)
        val opened = shadowOf(app).nextStartedActivity
        // The app answers a WeChat message by starting an intent with this action, which the
        // package manager resolves to MainActivity.
        assertEquals("com.torbenor.galaxy.FlutterActivity", opened.action)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
    }

    /** The WeChat app's provider the SDK asks to launch a mini program. */
    class WechatProvider : ContentProvider() {
        val launches = mutableListOf<List<String?>>()
        override fun onCreate() = true
        /**
         * No cursor is returned; each query only records its selection arguments, and a query
         * without them throws on args!!.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?): Cursor? = null.also { launches.add(args!!.toList()) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, args: Array<String>?) = 0
    }
}
