/*
 * Exercises the security and privacy module against a CloudApiServer started on a free port for
 * each test, with ApiClient pointed at it. Each test saves settings through AppConfig, opens
 * SecurityActivity and follows the intents it starts into the web view, permission, shared-data
 * and log-off screens. It then checks their texts, links, toasts, dialogs and the log-off
 * broadcasts the module sends. Cloud calls come back off the main thread, so the local waitUntil
 * idles the looper and polls up to 500 times before failing.
 */
package com.torbenor.security.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.ApiClient
import app.config.AppConfig
import app.ui.adapter.ItemAdapter
import cloudapi.CloudApiServer
import com.torbenor.security.R
import model.NoteItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SecurityCenterTest {

    /**
     * A new server is created before each test and stopped after it, so accounts added in one test
     * never carry over to another.
     */
    private lateinit var server: CloudApiServer

    @Before
    fun startCloudApi() {
        server = CloudApiServer(0)
        // ApiClient is pointed at this server's URL, which carries the port chosen for it.
        ApiClient.baseUrl = server.baseUrl()
    }

    @After
    fun stopCloudApi() = server.stop()

    /** Saves the settings as MainActivity's "securityCenter" does and opens the security center. */
    private fun openSecurity(model: Int, token: String): SecurityActivity {
        // Between tests only the model and the token change; the other saved values stay fixed.
        AppConfig.settings.saveSettings(model, true, 2, false, token)
        return Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
    }

    /** Opens the screen the activity last started, with the intent it started it with. */
    private inline fun <reified T : Activity> follow(from: Activity): T {
        // nextStartedActivity consumes the intent, so each follow sees the screen started after
        // the previous one.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        // Building with the very intent that was started keeps its extras, such as title and url.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun row(activity: Activity, listId: Int, position: Int): View {
        val list = activity.findViewById<RecyclerView>(listId)
        // RecyclerView binds holders only for rows in view, so the row is scrolled into view and
        // the looper idled before its holder is looked up.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun rowTexts(activity: Activity, listId: Int, viewId: Int): List<String> =
        (0 until activity.findViewById<RecyclerView>(listId).adapter!!.itemCount)
            .map { row(activity, listId, it).findViewById<TextView>(viewId).text.toString() }

    private fun text(activity: Activity, viewId: Int) = activity.findViewById<TextView>(viewId).text.toString()

    private fun broadcastMessages() =
        shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.map { it.getStringExtra("message") }

    private fun waitUntil(done: () -> Boolean) {
        // 500 tries, 20 ms apart, give the cloud call about 10 s.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("the cloud API call did not come back")
    }

    @Test
    fun securityListsTheFiveEntriesAndBackSendsTheCloseBroadcast() {
        val activity = openSecurity(17, "token")
        assertEquals("Security and privacy", text(activity, R.id.title_text))
        assertEquals(
            listOf("Service agreement", "Privacy policy", "Children's privacy policy", "Permissions", "Data shared with third parties"),
            rowTexts(activity, R.id.recyclerView, R.id.info_title)
        )

        activity.findViewById<View>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
        // Back in the title bar finishes the screen and sends exactly one closeModule broadcast.
        assertEquals(listOf("closeModule"), broadcastMessages())
        val systemBack = openSecurity(17, "token")
        // The system back key takes the same path and adds a second broadcast.
        systemBack.onBackPressed()
        assertTrue(systemBack.isFinishing)
        assertEquals(listOf("closeModule", "closeModule"), broadcastMessages())
        // a rotation recreates the screen from its saved state in the same process: no log-off
        Robolectric.buildActivity(SecurityActivity::class.java).setup().recreate()
        assertEquals(listOf("closeModule", "closeModule"), broadcastMessages())
    }

    @Test
    fun logOffRowShowsOnlyForTheFourModelsWithAToken() {
        // Models 5, 9, 10 and 17 show the row when a token is saved; an empty token, or another
        // model such as 18, hides it.
        for (model in listOf(5, 9, 10, 17)) {
            assertEquals(View.VISIBLE, openSecurity(model, "token").findViewById<View>(R.id.logoff).visibility)
        }
        assertEquals(View.GONE, openSecurity(17, "").findViewById<View>(R.id.logoff).visibility)
        assertEquals(View.GONE, openSecurity(18, "token").findViewById<View>(R.id.logoff).visibility)
    }

    /**
     * A minimal main-frame GET request, so shouldOverrideUrlLoading can be called directly without
     * a page load.
     */
    private class Request(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webviewShowsTheAgreementAndInjectsTheSubUrl() {
        val security = openSecurity(17, "token")
        // Row 1 is the privacy policy entry.
        row(security, R.id.recyclerView, 1).performClick()
        val activity = follow<WebviewActivity>(security)
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("Privacy policy", text(activity, R.id.title_text))
        assertEquals(AppConfig.settings.privacyPolicyUrl, shadowOf(webView).lastLoadedUrl)
        // JavaScript is enabled for this page, which onPageFinished later drives through a
        // javascript: url.
        assertTrue(webView.settings.javaScriptEnabled)

        val client = shadowOf(webView).webViewClient
        // tel: and mailto: links are taken over by the client (true); a web link loads in place
        // (false) and sets the title to match the page it opens.
        assertTrue(client.shouldOverrideUrlLoading(webView, Request("tel:10086")))
        assertTrue(client.shouldOverrideUrlLoading(webView, Request("mailto:help@brand-two.example")))
        assertFalse(client.shouldOverrideUrlLoading(webView, Request("https://x.example/Child_Privacy_Policy.html")))
        assertEquals("Children's privacy policy", text(activity, R.id.title_text))

        // Finishing the page injects the sub-url by loading a javascript: call that passes the
        // configured url to addInnerUrl.
        client.onPageFinished(webView, AppConfig.settings.privacyPolicyUrl)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:addInnerUrl('${AppConfig.settings.wechatFacebookPolicyUrl}')", shadowOf(webView).lastLoadedUrl)

        val vendorPage = Intent(RuntimeEnvironment.getApplication(), WebviewActivity::class.java)
            .putExtra("title", "Vendor").putExtra("url", "https://www.first-vendor.example/terms")
        val vendor = Robolectric.buildActivity(WebviewActivity::class.java, vendorPage).setup().get()
        // A page opened with an outside vendor url gets JavaScript turned off.
        assertFalse(vendor.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled)
    }

    @Test
    fun permissionListsGrantedPermissionsAndOpensTheAppSettings() {
        // Only these two permissions are granted, so the list shows just them, Camera before
        // Microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val security = openSecurity(17, "token")
        row(security, R.id.recyclerView, 3).performClick()
        val activity = follow<PermissionActivity>(security)
        assertEquals("Permissions", text(activity, R.id.title_text))
        assertEquals(listOf("Camera", "Microphone"), rowTexts(activity, R.id.recyclerView, R.id.permission_title))

        activity.findViewById<View>(R.id.to_set_button).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings page opened is the one for this app's package, given as a package: Uri.
        assertEquals("package:com.torbenor.galaxy", settings.dataString)
    }

    private fun openShareInformation(): ShareInformationActivity {
        val security = openSecurity(17, "token")
        row(security, R.id.recyclerView, 4).performClick()
        return follow(security)
    }

    @Test
    fun shareInformationShowsTheModelsEntriesInEnglishWithLinks() {
        val activity = openShareInformation()
        // These are model 17's rows in English: one WeChat entry and two each for sensors and the
        // Facebook SDK.
        assertEquals(
            listOf("WeChat OpenSDK", "Android sensors", "Android sensors", "Facebook SDK", "Facebook SDK"),
            rowTexts(activity, R.id.share_recycler_view, R.id.info_title)
        )
        val facebook = row(activity, R.id.share_recycler_view, 3)
        assertEquals("Facebook name, picture and ID", facebook.findViewById<TextView>(R.id.information).text.toString())
        val link = facebook.findViewById<TextView>(R.id.info_url)
        assertEquals("https://www.facebook.com/privacy/policy", link.text.toString())
        // The url view uses LinkMovementMethod, so the link in it can be tapped.
        assertTrue(link.movementMethod is LinkMovementMethod)
    }

    @Test
    @Config(qualifiers = "zh")
    fun shareInformationShowsThePlainFieldsForChinese() {
        val activity = openShareInformation()
        // Under the zh locale AppConfig reports region code 2, and the row shows the Chinese
        // information text and the place field.
        assertEquals(2, AppConfig.settings.regionCode)
        val facebook = row(activity, R.id.share_recycler_view, 3)
        assertEquals("Facebook 账号名称、头像、ID", facebook.findViewById<TextView>(R.id.information).text.toString())
        assertEquals("美国", facebook.findViewById<TextView>(R.id.place).text.toString())
    }

    private fun openLogOff(token: String): LogOffActivity {
        val security = openSecurity(17, token)
        security.findViewById<View>(R.id.logoff).performClick()
        return follow(security)
    }

    @Test
    fun logOffShowsTheNotesAndOpensTheAgreement() {
        val activity = openLogOff("token")
        // The notes come from the cloud API, so the test waits until all four rows are bound.
        waitUntil { activity.findViewById<RecyclerView>(R.id.logoff_note_list).adapter!!.itemCount == 4 }
        assertEquals("Log off account", text(activity, R.id.title_text))
        assertEquals(
            listOf("Before you log off, please read the notes below.", "All data of the account is deleted and cannot be restored.",
                "Memberships and purchases of the account end with it.", "WeChat, Google and Facebook sign-in are unbound (\"Sign in with\" stops working)."),
            rowTexts(activity, R.id.logoff_note_list, R.id.item_content)
        )
        assertEquals("Purchases", row(activity, R.id.logoff_note_list, 2).findViewById<TextView>(R.id.item_title).text.toString())

        val button = activity.findViewById<View>(R.id.logoff_button)
        activity.findViewById<CheckBox>(R.id.agree_checkbox).isChecked = true
        // Ticking the box switches the button background to the enabled drawable.
        assertEquals(R.drawable.logoff_button_enabled, shadowOf(button.background).createdFromResId)

        activity.findViewById<View>(R.id.logoff_agreement_link).performClick()
        val agreement = follow<WebviewActivity>(activity)
        assertEquals("Account cancellation agreement", text(agreement, R.id.title_text))
        assertEquals(AppConfig.settings.accountCancellationUrl, shadowOf(agreement.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(0, ItemAdapter.Builder<NoteItem>().withLayoutRes(R.layout.item_logoff_note).build().itemCount) // no items yet

        // the cloud API answers with an error status: the page says so and closes
        ApiClient.baseUrl = server.baseUrl() + "missing/"
        val failed = openLogOff("token")
        // The failing page shows the toast and then finishes itself.
        waitUntil { failed.isFinishing }
        assertEquals("Request failed, please try again later", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logOffWithTheAgreementUntickedOnlyAsksToAgree() {
        val activity = openLogOff("token")
        val checkbox = activity.findViewById<CheckBox>(R.id.agree_checkbox)
        // Ticking and then unticking leaves the button disabled, so a click only shows a toast and
        // no confirm dialog opens.
        checkbox.isChecked = true
        checkbox.isChecked = false
        val button = activity.findViewById<View>(R.id.logoff_button)
        assertEquals(R.drawable.logoff_button_disabled, shadowOf(button.background).createdFromResId)
        button.performClick()
        assertEquals("Please agree to the account cancellation agreement first", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /** Ticks the agreement, confirms in the dialog and waits for the cloud API's answer. */
    private fun confirmLogOff(activity: LogOffActivity, token: String, answered: () -> Boolean) {
        // The token is saved again before each attempt, so each confirm sends the token given here
        // while the same LogOffActivity stays open.
        AppConfig.settings.saveSettings(17, true, 2, false, token)
        activity.findViewById<CheckBox>(R.id.agree_checkbox).isChecked = true
        activity.findViewById<View>(R.id.logoff_button).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Log off account", shadowOf(confirm).title.toString())
        // The negative button is the one that sends the log-off request here.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Waits until the dialog has closed and the given sign of the server's answer has
        // appeared.
        waitUntil { !confirm.isShowing && answered() }
    }

    @Test
    fun unRegisterAnswersToastDialogOrLogOff() {
        // kept, added with false, is refused with a dialog; the account added with true below is
        // logged off.
        server.addAccount("kept", false)
        server.addAccount("Z29uZQ+/==", true) // a token's + / = reach the server as they are
        val security = openSecurity(17, "unknown")
        security.findViewById<View>(R.id.logoff).performClick()
        val activity = follow<LogOffActivity>(security)

        // An unknown token gets the request-failed toast, and the screen stays open for another
        // try.
        confirmLogOff(activity, "unknown") { ShadowToast.getTextOfLatestToast() == "Request failed, please try again later" }
        assertFalse(activity.isFinishing)

        confirmLogOff(activity, "kept") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val rejected = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("This account cannot be logged off now. Please contact customer service.", shadowOf(rejected).message.toString())
        assertFalse(activity.isFinishing)
        rejected.dismiss()

        // Success finishes LogOffActivity and the SecurityActivity beneath it, and broadcasts
        // deleteAccount, not closeModule.
        confirmLogOff(activity, "Z29uZQ+/==") { activity.isFinishing }
        assertEquals("Account logged off", ShadowToast.getTextOfLatestToast())
        assertTrue(security.isFinishing)
        assertEquals(listOf("deleteAccount"), broadcastMessages())
    }
}
