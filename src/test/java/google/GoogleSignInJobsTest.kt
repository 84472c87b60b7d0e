/*
 * Checks the replies Dart gets from the app's Google sign-in channel methods. signInScreenAnswers
 * makes the login call, takes the activity the app started for a result and hands it a result
 * intent, so each login test only picks the result code and the extra that screen returns.
 * Sign-out and log-off need no screen; their replies are read once answered.
 */
package google

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.torbenor.galaxy.metronomeplugin.RunningApp
import com.torbenor.galaxy.metronomeplugin.waitUntil
import io.flutter.embedding.engine.dart.DartReply
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity's Google sign-in jobs on the real play-services-auth; the test plays Dart and the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInJobsTest {
    /**
     * JUnit builds a new instance per test method, so every test gets its own RunningApp and
     * activity.
     */
    private val main = RunningApp()
    private val activity = main.activity

    /** Play services' sign-in screen closes with result. */
    private fun signInScreenAnswers(resultCode: Int, result: Intent): DartReply {
        val reply = main.call("loginGoogle")
        // The login call must come first: it is what starts the sign-in activity taken here.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(300, signIn.requestCode)
        // Delivers resultCode and result to the activity as the closing sign-in screen would; the
        // reply is returned for the caller to check.
        shadowOf(activity).receiveResult(signIn.intent, resultCode, result)
        return reply
    }

    @Test
    fun loginGoogleAnswersTheAccountsFields() {
        val account = GoogleSignInAccount.zaa("1071", "id-token", "ada@example.com", "Ada L", "Ada", "L",
            Uri.parse("https://example.com/ada.png"), 0L, "1071", emptySet())
        val reply = signInScreenAnswers(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertEquals(mapOf("name" to "Ada L", "userID" to "1071", "email" to "ada@example.com", "token" to "id-token",
            "photoUrl" to "https://example.com/ada.png"), reply.result)
    }

    @Test
    fun failedLoginAnswersTheStatusCode() {
        // A cancelled screen that carries only a Status makes the reply that status code alone,
        // not a field map.
        val reply = signInScreenAnswers(Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(12501)))
        assertEquals(12501, reply.result)
    }

    @Test
    fun signoutAndLogoffAnswerTrue() {
        val answers = listOf("signoutGoogle", "logoffGoogle").map {
            val reply = main.call(it)
            // Polls until the reply is answered, so result is never read early.
            waitUntil { reply.isAnswered }
            reply.result
        }
        assertEquals(listOf(true, true), answers)
    }
}
