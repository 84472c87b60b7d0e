/*
 * Builds the list with a local tip row first, then loadRemoveAccountNote appends the remote notes
 * and refreshes the adapter. Both steps write to the shared items list. Views are fetched through
 * findCachedView, which memoises findViewById by id. Both network callbacks do their work inside
 * runOnUiThread. unregisterAccount branches on the raw result string: "0" broadcasts and closes
 * every activity through ActivityStack, "-5629" shows a rejection dialog, and anything else shows
 * a toast and logs the result.
 */
package com.torbenor.security.activity

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ApiClient
import app.config.AppConfig
import app.ui.adapter.ItemAdapter
import app.ui.base.BaseActivity
import com.torbenor.security.R.color as ColorRes
import com.torbenor.security.R
import com.torbenor.security.R.layout as LayoutIds
import com.torbenor.security.R.string as StringIds
import com.torbenor.security.R.id as ViewIds
import model.NoteItem

/**
 * 注销账号页面 - 展示注销须知，勾选同意后注销按钮切换背景；
 * 点击注销 → AlertDialog 二次确认 → 请求注销账号 → 成功后发送注销广播并关闭所有页面。
 */
class LogOffActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Filled by findCachedView. An id whose lookup returns null is not stored, so it is looked up
     * again the next time.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Assigned in showLogoffConfirm. unregisterAccount is only called from this dialog's confirm
     * button, so the property is already set when that callback dismisses it.
     */
    private lateinit var logoffDialog: android.app.AlertDialog
    /**
     * Set in initData before loadRemoveAccountNote runs, so the note callback can call updateItems
     * on it.
     */
    private lateinit var adapter: ItemAdapter<NoteItem>
    /**
     * Index 0 is the tip row with id -1, followed by the notes numbered 1, 2, and so on. The
     * adapter is built over this list and later refreshed with it.
     */
    private val items = ArrayList<NoteItem>()

    /** 显示注销确认对话框 */
    private fun showLogoffConfirm() {
        // The negative button confirms and the positive button cancels, so BUTTON_POSITIVE is
        // cancel and BUTTON_NEGATIVE is confirm. getButton
        // returns null until show() has run, so the colours are set afterwards.
        logoffDialog = android.app.AlertDialog.Builder(this)
            .setTitle(getString(StringIds.logoff_dialog_title))
            .setMessage(getString(StringIds.logoff_dialog_message))
            .setIcon(R.drawable.logoff_dialog_icon)
            .setNegativeButton(getString(StringIds.confirm_logoff)) { _, _ ->
                // 确定注销
                unregisterAccount()
            }
            .setPositiveButton(getString(StringIds.cancel), null)
            .create()
        logoffDialog.show()
        logoffDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(this, ColorRes.dialog_button_primary)
        )
        logoffDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor(this, ColorRes.dialog_button_secondary)
        )
    }

    /** 加载注销须知内容 */
    private fun loadRemoveAccountNote() {
        val product = AppConfig.settings.modelId
        val data = mapOf(
            "platform" to "Android",
            "product" to product
        )
        // The result is handled inside runOnUiThread because handling it updates the adapter,
        // shows toasts and may finish the activity.
        ApiClient().requestAsync("v1/vs/getRemoveAccountNoteInfo", product, data, object : Function1<String, Unit> {
            override fun invoke(result: String) {
                runOnUiThread {
                    try {
                        // The notes may come as an array sent as a string, for example
                        // "content":"[{\"title\":\"a\"}]"; that string is parsed in turn, so escaped
                        // quotes and line breaks in a note stay as they are.
                        val json = org.json.JSONObject(result)
                        if (json.getString("status") == "success") {
                            // optJSONArray returns null when content is a string rather than an
                            // array, and the fallback then parses that string. If the text is not
                            // an array, the JSONArray constructor throws into the catch below.
                            val array = json.optJSONArray("content") ?: org.json.JSONArray(json.getString("content"))
                            for (i in 0 until array.length()) {
                                val note = array.getJSONObject(i)
                                // Numbers each note by its position: the first note (i = 0) gets
                                // id 1. The ids stay clear of the tip row's -1, so these rows take
                                // the normal branch in ItemBinder.
                                items.add(NoteItem(i + 1, note.getString("title"), note.getString("content")))
                            }
                            // Passes the whole items list, tip row included, so the refreshed list
                            // still starts with the tip.
                            adapter.updateItems(items)
                        } else {
                            // A non-success status goes to the same catch as malformed JSON, so
                            // both end with a failure toast and the page closing.
                            throw Exception()
                        }
                    } catch (e: Exception) {
                        showToast(resources.getString(StringIds.request_failed))
                        finish()
                    }
                }
            }
        })
    }

    /** 注销账号 */
    private fun unregisterAccount() {
        val accessor = AppConfig.settings
        val data = mapOf("token" to accessor.authToken)
        ApiClient().requestAsync("unRegister", accessor.modelId, data, object : Function1<String, Unit> {
            override fun invoke(result: String) {
                runOnUiThread {
                    // The dialog is dismissed before the branching, so it closes whatever the
                    // outcome.
                    logoffDialog.dismiss()
                    // The result is compared as a raw string; only exactly "0" counts as success.
                    if (result == "0") {
                        showToast(getString(StringIds.logoff_success))
                        // 发送注销广播
                        val intent = Intent()
                        intent.setAction("com.torbenor.security.logoff")
                        intent.putExtra("status", "success")
                        intent.putExtra("message", "deleteAccount")
                        // The explicit component sends the broadcast only to the SecurityReceiver
                        // class in this package, not to every receiver listening for the action.
                        intent.setComponent(ComponentName(packageName, "$packageName.SecurityReceiver"))
                        sendBroadcast(intent)
                        BaseActivity.ActivityStack.finishAll()
                    } else if (result == "-5629") {
                        // 返回 -5629 时弹窗提示
                        var dialog = android.app.AlertDialog.Builder(this@LogOffActivity)
                            .setMessage(getString(StringIds.logoff_rejected))
                            .setPositiveButton(getString(StringIds.ok), null)
                            .create()
                        dialog.show()
                        // As in showLogoffConfirm, getButton is called only after show(), because
                        // it returns null before then.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                            ContextCompat.getColor(this@LogOffActivity, ColorRes.dialog_button_primary)
                        )
                    } else {
                        showToast(getString(StringIds.request_failed))
                        // Logs the raw result under the given tag, so unexpected codes can be seen
                        // in the log.
                        Log.d("错误原因：", result)
                    }
                }
            }
        })
    }

    /**
     * Fetches the view with findViewById on first use and returns the cached one afterwards. When
     * the view is missing, the return inside getOrPut leaves the method with null before anything
     * is stored.
     */
    fun findCachedView(viewId : Int): View? {
        return viewCache.getOrPut(viewId) {
            findViewById<View>(viewId) ?: return null
        }
    }

    /**
     * Order matters here: the tip row is added before the adapter is built over items, and the
     * adapter exists before loadRemoveAccountNote, whose callback calls adapter.updateItems.
     */
    override fun initData() {
        // 初始化列表
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        (findCachedView(ViewIds.logoff_note_list) as RecyclerView).setLayoutManager(layoutManager)
        // 添加数据
        items.add(NoteItem(-1, "", getString(StringIds.logoff_tip)))
        // 构造适配器
        adapter = ItemAdapter.Builder<NoteItem>()
            .withItems(items)
            .withLayoutRes(LayoutIds.item_logoff_note)
            .withItemBinder(ItemBinder)
            .build()

        (findCachedView(ViewIds.logoff_note_list) as RecyclerView).adapter = adapter
        // 加载须知
        loadRemoveAccountNote()
    }

    /**
     * The activity is the only click and check listener, and onClick and onCheckedChanged tell the
     * views apart by id.
     */
    override fun initListeners() {
        // 设置标题
        setTitleRes(StringIds.logoff_title)
        // 设置点击事件
        (findCachedView(ViewIds.logoff_button) as AppCompatButton).setOnClickListener(this)
        (findCachedView(ViewIds.logoff_agreement_link) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.agree_checkbox) as CheckBox).setOnCheckedChangeListener(this)
    }

    override fun getLayoutId(): Int = LayoutIds.activity_logoff

    /**
     * 勾选状态变化时切换注销按钮背景
     */
    override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
        // Changes only the button's background. Whether a click goes on to the dialog is decided
        // in onClick from the checkbox state, not from this drawable.
        if (view.id == ViewIds.agree_checkbox) {
            (findCachedView(ViewIds.logoff_button) as AppCompatButton)
                .setBackground(ContextCompat.getDrawable(this, if (isChecked) R.drawable.logoff_button_enabled else R.drawable.logoff_button_disabled))
        }
    }

    override fun onClick(view: View) {
        when (view.id)  {
            // Opens the agreement page by passing a title and the configured cancellation url in a
            // Bundle to navigateTo for WebviewActivity.
            ViewIds.logoff_agreement_link -> {
                // 注销协议 (加载注销协议 WebView)
                // 准备参数
                val bundle = Bundle()
                bundle.putString("title", resources.getString(StringIds.logoff_agreement))
                bundle.putString("url", AppConfig.settings.accountCancellationUrl)
                // 启动 WebView
                navigateTo(bundle, WebviewActivity::class.java)
            }
            // The checkbox is read at click time, so the confirmation dialog appears only when
            // agreement is ticked; otherwise a toast asks the user to agree first.
            ViewIds.logoff_button -> {
                // 注销
                if ((findCachedView(ViewIds.agree_checkbox) as CheckBox).isChecked)
                    showLogoffConfirm()
                else
                    showToast(getString(StringIds.agree_agreement_first))
            }
        }
    }
}
