/*
 * Receives IWXAPI callback intents and passes them to the shared API object held in
 * AppContextHolder, with this activity as the event handler. onCreate and onNewIntent both hand
 * the current intent to handleIntent; if that throws, the activity opens the Flutter screen and
 * closes. Show-message requests also open the Flutter screen. Every response goes to
 * PluginRegistry.dispatchResponse before the activity finishes.
 */
package com.torbenor.galaxy.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import wechat.AppContextHolder
import wechat.PluginRegistry

/**
 * 微信回调 Activity。
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /** 跳转到 FlutterActivity 显示 UI */
    private fun openFlutterActivity() {
        // An implicit action built from the package name, so the target is whichever activity
        // declares that action in its intent filter.
        val intent = Intent(packageName + ".FlutterActivity")
        startActivity(intent)
        finish()
    }

    // ---- Activity 生命周期 ----

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val api: IWXAPI? = AppContextHolder.wxApi
            if (api != null) {
                api.handleIntent(intent, this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            openFlutterActivity()
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent rather than the one the
        // activity was created with.
        setIntent(intent)
        try {
            val api: IWXAPI? = AppContextHolder.wxApi
            if (api != null) {
                api.handleIntent(intent, this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            openFlutterActivity()
            finish()
        }
    }

    // ---- IWXAPIEventHandler 回调 ----

    override fun onReq(baseReq: BaseReq) {
        // 请求类型为 4 时打开 FlutterActivity
        if (baseReq.type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            openFlutterActivity()
        }
    }

    override fun onResp(resp: BaseResp) {
        PluginRegistry.dispatchResponse(resp)
        finish()
    }
}
