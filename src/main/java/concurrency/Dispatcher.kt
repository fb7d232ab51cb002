/*
 * A shared scope object. Nothing here cancels its SupervisorJob, so launched coroutines run until
 * they finish or are cancelled one by one.
 */
package concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app's coroutine scope: its work starts on the main thread, and one failed job does not cancel the others.
 */
object Dispatcher : CoroutineScope {
    override val coroutineContext = SupervisorJob() + Dispatchers.Main
}
