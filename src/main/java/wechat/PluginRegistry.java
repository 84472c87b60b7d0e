/*
 * Routes each response that WeChat delivers. A successful login starts the token exchange through
 * WechatApi, whose answer reaches MainActivity.uiHandler as message 1; any other login outcome
 * sends the handler LOGIN_DENIED, LOGIN_CANCELLED or LOGIN_FAILED. A mini program answer passes
 * its extMsg to Flutter as miniProgramResult on the channel that register stores, so register must
 * run before such an answer arrives. Responses of any other type are dropped.
 */
package wechat;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torbenor.galaxy.metronomeplugin.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import util.WechatApi;

/** Takes WeChat's answers (through WXEntryActivity) to the app's channel and MainActivity's handler. */
public class PluginRegistry {
    /** The app's secret registered with WeChat, paired with AppContextHolder.APP_ID. */
    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /** What MainHandler answers a refused login with. */
    public static final int LOGIN_DENIED = 403;
    /** What MainHandler answers a cancelled login with. */
    public static final int LOGIN_CANCELLED = 40014;
    /** What MainHandler answers any other failed login with. */
    public static final int LOGIN_FAILED = 501;
    public static final PluginRegistry registrar = new PluginRegistry();
    private static MethodChannel channel;

    public void register(final MethodChannel channel) {
        // The channel is kept in a static field, so the last register call wins for every
        // instance.
        PluginRegistry.channel = channel;
    }

    public static void dispatchResponse(final BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Only a successful login carries a code to exchange.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The code is exchanged for tokens; MainHandler takes the answer as step 1
                WechatApi.request(MainActivity.uiHandler, String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", AppContextHolder.APP_ID, APP_SECRET, ((SendAuth.Resp) resp).code), 1);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                MainActivity.uiHandler.sendEmptyMessage(LOGIN_DENIED);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                MainActivity.uiHandler.sendEmptyMessage(LOGIN_CANCELLED);
            } else {
                // Every other error code ends as LOGIN_FAILED.
                MainActivity.uiHandler.sendEmptyMessage(LOGIN_FAILED);
            }
        } else if (resp instanceof WXLaunchMiniProgram.Resp) {
            channel.invokeMethod("miniProgramResult", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        }
    }
}
