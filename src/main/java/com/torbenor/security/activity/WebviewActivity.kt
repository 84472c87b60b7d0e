/*
 * Loads a page given by the launching intent and keeps the title bar in step with the pages the
 * user navigates to. initData reads the title, url and optional subUrl extras. initListeners loads
 * url, enables DOM storage, turns JavaScript on except for two listed hosts, and installs a
 * WebViewClient. That client renames the title for agreement and policy URLs, cancels tel: and
 * mailto: links, and after each page finishes passes subUrl to the page's addInnerUrl function
 * when one is set.
 */
package com.torbenor.security.activity

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import app.ui.base.BaseActivity
import com.torbenor.security.R
import app.config.ModelFeatures

class WebviewActivity : BaseActivity() {
    private lateinit var title: String
    private lateinit var url: String
    private lateinit var subUrl: String

    override fun getLayoutId() = R.layout.activity_webview
    override fun initData() {
        title = intent.getStringExtra("title").toString()
        url = intent.getStringExtra("url").toString()
        // A missing subUrl becomes the literal text "null", which onPageFinished treats as meaning
        // there is no sub-page to inject.
        subUrl = intent.getStringExtra("subUrl") ?: "null"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initListeners() {
        setTitleText(title)
        WebView.setWebContentsDebuggingEnabled(true)
        findViewById<WebView>(R.id.webView).loadUrl(url)

        findViewById<WebView>(R.id.webView).settings?.apply {
            domStorageEnabled = true//开启本地DOM存储
            // The host test is a substring match on the initial url only, so pages reached later
            // keep whatever setting was chosen here.
            if (!url.contains("www.first-vendor.example") && !url.contains("www.second-vendor.example")){
                javaScriptEnabled = true //启用 JavaScript 支持。
                //JavaScript 可以用来执行动态效果、用户交互等功能
            }
        }

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // The child checks come first because a URL containing Child_Privacy_Policy also
            // contains Privacy_Policy. Returning false lets the WebView load the URL itself, and
            // true cancels it.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val requestUrl = request?.url.toString()
                if (requestUrl.contains("Child_Privacy_Policy") || requestUrl.contains("privacypolicyforchildren-en")) {
                    findViewById<TextView>(R.id.title_text).text =
                        resources.getString(R.string.child_privacy_policy)
                }else if (requestUrl.contains("Privacy_Policy") || requestUrl.contains("privacypolicy-en")){
                    // Opening the privacy policy sets subUrl again, so the feature link is
                    // injected even when the activity was started without one.
                    subUrl = ModelFeatures.accessor.featurePageUrl
                    findViewById<TextView>(R.id.title_text).text =
                        resources.getString(R.string.privacy_policy_menu)
                }
                else if (requestUrl.contains("Service_Agreement") || requestUrl.contains("serviceagreement-en")) {
                    findViewById<TextView>(R.id.title_text).text =
                        resources.getString(R.string.service_agreement)
                } else if (requestUrl.contains("tel:") || requestUrl.contains("mailto:")) {
                    return true
                }
                return false
            }

            // JavaScript 无法直接访问或显式调用该方法
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Backslashes are escaped before quotes so the value stays inside the quoted
                // argument; for example, a\b'c becomes a\\b\'c. Posting queues the call to run
                // after this callback returns.
                if (subUrl!="null"){
                    findViewById<WebView>(R.id.webView).post {
                        // 通过 JavaScript 调用网页中的其他方法
                        findViewById<WebView>(R.id.webView).loadUrl("javascript:addInnerUrl('${subUrl.replace("\\", "\\\\").replace("'", "\\'")}')")
                    }
                }
            }
        }
    }
}
