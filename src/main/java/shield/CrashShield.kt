/*
 * handleThrowable adds the object to a synchronized set and logs a warning with the throwable;
 * membership uses equals and hashCode, and no entry is ever removed.
 */
package shield

import android.util.Log
import java.util.Collections

/**
 * Marks an object whose code threw; callers skip their work for an object marked so.
 */
object CrashShield {
    private val crashingObjects: MutableSet<Any> = Collections.synchronizedSet(HashSet())

    @JvmStatic
    fun isObjectCrashing(obj: Any): Boolean = crashingObjects.contains(obj)

    @JvmStatic
    fun handleThrowable(t: Throwable, obj: Any) {
        crashingObjects.add(obj)
        Log.w("CrashShield", "Disabled after a crash: $obj", t)
    }
}
