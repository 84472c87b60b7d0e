/*
 * Runs the launcher activity under Robolectric and plays the Dart side through the engine's
 * DartExecutor. Two channel calls are made as Dart would make them, and their replies are printed.
 * The one assertion is that HeartManager holds the very activity that was launched.
 */
package start

import android.app.Activity
import heartbeat.HeartManager
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as the launcher would: the launch intent the package manager gives for the package,
 * the activity its launcher alias stands for created, started and resumed; then prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(app.packageManager.resolveActivity(launch, 0)!!.activityInfo.targetActivity) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("Application: ${app.javaClass.name}")
        println("Launcher activity: ${activity.javaClass.name}, resumed")
        val dart = (activity as FlutterActivity).flutterEngine.dartExecutor
        // invokeFromDart answers null at once when no handler is set on the channel, so a null
        // result also shows that the channel was never registered.
        val toast = dart.invokeFromDart(METRONOME, "androidToast", mapOf("context" to "Galaxy is up"))
        println("Channel $METRONOME: androidToast -> ${toast.result}, toast \"${ShadowToast.getTextOfLatestToast()}\"")
        val midi = dart.invokeFromDart("pluginusble", "getPlatformInformation", null)
        println("Channel pluginusble (MIDI plugin): getPlatformInformation -> ${midi.result}")
        println("HeartManager attached to: ${HeartManager.getInstance().activity.javaClass.name}")
        assertSame(activity, HeartManager.getInstance().activity)
    }

    private companion object {
        const val METRONOME = "com.torbenor.galaxy.metronomeplugin/metronome"
    }
}
