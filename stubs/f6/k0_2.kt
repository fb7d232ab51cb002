/*
 * Stand-in for kotlinx.coroutines' debug settings, which the served jar keeps internal.
 */
package f6

object k0_2 {
    /**
     * Stack-trace recovery is on in debug mode (system property kotlinx.coroutines.debug "on", or "auto" or unset
     * with assertions enabled) unless kotlinx.coroutines.stacktrace.recovery is "false".
     */
    private val recoverStackTraces: Boolean = run {
        // An unrecognized debug value gives false here, unlike kotlinx.coroutines, which throws.
        val debug = when (System.getProperty("kotlinx.coroutines.debug")) {
            null, "auto" -> k0_2::class.java.desiredAssertionStatus()
            "on", "" -> true
            else -> false
        }
        debug && System.getProperty("kotlinx.coroutines.stacktrace.recovery", "true").toBoolean()
    }

    @JvmStatic
    fun d(): Boolean = recoverStackTraces
}
