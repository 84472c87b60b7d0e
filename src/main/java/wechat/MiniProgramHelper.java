/*
 * Sends requests to WeChat through AppContextHolder.wxApi, so AppContextHolder.init must have run
 * first. A login request answers result only when WeChat won't take it; an accepted one reaches
 * the app later through PluginRegistry.dispatchResponse. A mini program request answers at once
 * with whether it was sent, and its outcome arrives later on the channel.
 */
package wechat;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import io.flutter.plugin.common.MethodChannel;

/** Sends the app's requests to WeChat: the login and the mini program. */
public class MiniProgramHelper {
    /** The mini program's original id on WeChat. */
    public static final String MINI_PROGRAM_ID = "YOUR_MINI_PROGRAM_ID";
    /** What result answers when WeChat cannot take the login request (not installed or too old). */
    public static final String LOGIN_UNAVAILABLE = "{\"errcode\":501}";

    /** Asks WeChat for the user's consent; its answer comes back through PluginRegistry.dispatchResponse. */
    public void fetchWechatInfo(final MethodChannel.Result result) {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_login";
        // When sendReq returns false, the request never left and no response will come, so result
        // is answered here instead.
        if (!AppContextHolder.wxApi.sendReq(req)) {
            result.success(LOGIN_UNAVAILABLE);
        }
    }

    /** Opens the mini program at path; result tells whether WeChat was asked. */
    public void launch(final String path, final MethodChannel.Result result) {
        final WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = MINI_PROGRAM_ID;
        req.path = path;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // true only means WeChat was handed the request; the mini program's answer comes as
        // miniProgramResult on the channel.
        result.success(AppContextHolder.wxApi.sendReq(req));
    }
}
