/*
 * Shows the security and privacy menu, a list whose titles come from a string array; the tapped
 * position decides whether a policy page, the permission list or the shared-information list
 * opens. The log-off entry appears only for model IDs 5, 9, 10 and 17 and only when an auth token
 * is present, and it opens LogOffActivity. Leaving the screen, whether by back or
 * finishWithTransition, broadcasts a logoff intent with a closeModule message to the package's
 * SecurityReceiver and then finishes with a slide-to-bottom animation.
 */
package com.torbenor.security.activity

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.ItemAdapter
import app.ui.base.BaseActivity
import com.torbenor.security.R
import app.config.AppConfig
import app.config.ModelFeatures
import model.SecurityItem

class SecurityActivity : BaseActivity(), ItemAdapter.OnItemClickListener, View.OnClickListener {

    /**
     * Rows keep the order of security_list_title_arr, and onItemClick acts on raw positions 0 to
     * 4. Reordering the array changes what each row opens.
     */
    private var items = ArrayList<SecurityItem>()
    override fun getLayoutId() = R.layout.activity_security

    override fun initData() {
        resources.getStringArray(R.array.security_list_title_arr).forEach {
            items.add(SecurityItem(it))
        }
        val itemAdapter = ItemAdapter.Builder<SecurityItem>()
            .withItems(items)
            .withLayoutRes(R.layout.item_security)
            .withItemBinder { holder, item ->
                holder.findViewById<TextView>(R.id.info_title).text = item.title
            }.build()
        itemAdapter.setOnItemClickListener(this)

        val layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        findViewById<RecyclerView>(R.id.recyclerView).run {
            setLayoutManager(layoutManager)
            adapter = itemAdapter
        }
    }

    override fun initListeners() {
        setTitleRes(R.string.security_privacy)
        setImageRes(R.mipmap.ic_try)
        // The entry is hidden when the model is outside {5, 9, 10, 17} or authToken is empty. For
        // example, modelId 9 with an empty token still hides it, and modelId 3 with a token also
        // hides it.
        if (!(AppConfig.settings.modelId == 5 || AppConfig.settings.modelId == 17
                    || AppConfig.settings.modelId == 9 || AppConfig.settings.modelId == 10)
            || AppConfig.settings.authToken == ""
        ) {
            findViewById<TextView>(R.id.logoff).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.logoff).visibility = View.VISIBLE
            // The listener is attached only in the visible case, so the logoff branch of onClick
            // can fire only then.
            findViewById<TextView>(R.id.logoff).setOnClickListener(this)
        }
    }

    /**
     * The explicit component limits delivery to the class named packageName plus
     * ".SecurityReceiver" in this package. The animation override follows finish so that the exit
     * slides toward the bottom.
     */
    override fun finishWithTransition() {
        val intent = Intent().apply {
            action = "com.torbenor.security.logoff"
            putExtra("status","success")
            putExtra("message","closeModule")
            component = ComponentName(packageName, "${packageName}.SecurityReceiver")
        }
        sendBroadcast(intent)
        finish()
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom)
    }

    override fun onItemClick(view: View, position: Int) {
        val bundle = Bundle()
        when (position) {
            // Position 0 sends the agreement URL under "url". Position 1 sends the privacy policy
            // as "url" and the feature page as "subUrl", which WebviewActivity injects into the
            // page after it loads.
            0, 1 -> {
                val urlKey: String
                val urlValue: String
                if (position == 0) {
                    bundle.putString("title", resources.getString(R.string.service_agreement))
                    urlKey="url"
                    urlValue = AppConfig.settings.serviceAgreementUrl
                } else {
                    bundle.putString("title", resources.getString(R.string.privacy_policy_menu))
                    bundle.putString("url", AppConfig.settings.privacyPolicyUrl) // 初始主页
                    urlKey="subUrl"
                    urlValue = ModelFeatures.accessor.featurePageUrl
                }

                bundle.putString(urlKey, urlValue)
                navigateTo(bundle, WebviewActivity::class.java)
            }

            2 -> {
                bundle.putString("title", resources.getString(R.string.child_privacy_policy))
                bundle.putString("url", AppConfig.settings.childPrivacyPolicyUrl)
                navigateTo(bundle, WebviewActivity::class.java)
            }

            // The bundle stays empty here because PermissionActivity reads no extras.
            3 -> {
                navigateTo(bundle, PermissionActivity::class.java)
            }
            4 -> {
                val appIds = ModelFeatures.accessor.supportedFeatureIds
                // If the ID list is null or empty, a toast is shown instead of opening the screen,
                // because ShareInformationActivity reads the "data" extra as a required list.
                if (!appIds.isNullOrEmpty()) {
                    bundle.putIntegerArrayList("data", appIds)
                    navigateTo(bundle, ShareInformationActivity::class.java)
                } else {
                    showToast("请添加对应的appId")
                }

            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back also sends the closeModule broadcast, so every exit path notifies the receiver.
        finishWithTransition()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.logoff -> {
                startActivity(Intent(this, LogOffActivity::class.java))
            }
        }
    }
}
