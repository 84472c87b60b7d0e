/*
 * applicationContext is lateinit, so reading it before MyApplication sets it throws; enabled can
 * change at run time.
 */
package sdk

import android.content.Context

/**
 * The SDK's context and its on/off setting. The application sets the context when it starts.
 */
object Sdk {
    @JvmStatic
    lateinit var applicationContext: Context

    /** Setting: when false, stored reports are not uploaded. */
    @JvmStatic
    var enabled = true

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
