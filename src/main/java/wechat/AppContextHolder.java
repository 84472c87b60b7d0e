/*
 * Makes the app's WeChat API object in init, registers the app id with it and keeps it in the
 * static wxApi that MiniProgramHelper sends its requests through; until init runs, wxApi is null.
 */
package wechat;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Holds the app's IWXAPI, made once the app's context is known. */
public class AppContextHolder {
    /** The app id registered with WeChat, as MainActivity names it. */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final AppContextHolder holder = new AppContextHolder();
    public static IWXAPI wxApi;

    public void init(final Context context) {
        wxApi = WXAPIFactory.createWXAPI(context, APP_ID, false);
        wxApi.registerApp(APP_ID);
    }
}
