/*
 * A process-wide mutable switch; isAnrDisabled reads it from Java as a static method.
 */
package features

/**
 * Feature switches.
 */
object Features {
    /** Setting: when true, stored ANR reports are not uploaded. */
    @JvmStatic
    var anrDisabled = false

    @JvmStatic
    fun isAnrDisabled(): Boolean = anrDisabled
}
