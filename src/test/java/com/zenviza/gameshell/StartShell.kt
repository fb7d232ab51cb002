/*
 * Plays a session file against ShellHost as a manual run, turning each line of the file into one
 * step. After the start and after every step, show prints only what has changed since it last
 * printed. The two counters and the last dialog are the state that keeps those prints from
 * repeating.
 */
package com.zenviza.gameshell

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start (README): runs GameShellActivity under Robolectric, the Android host here, and plays the session file
 * that the system property "session" names, one step a line: a JSON message the page posts, "open <url>",
 * "pause", "resume", "finish" or "wait <ms>". It prints the log, each script the shell evaluates in the page and,
 * after each step, what the screen shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartShell {
    private var scriptsShown = 0
    private var jobsShown = 0
    private var dialogShown: Any? = null

    @Test
    fun run() {
        // Log lines go to standard output, between the step markers.
        ShadowLog.stream = System.out
        val session = File(requireNotNull(System.getProperty("session")) { "Name the session file: -Dsession=FILE" })
        println("=== start")
        val host = ShellHost().start()
        show(host)
        // Lines are trimmed, and blank lines and those starting with # are skipped.
        for (step in session.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("=== $step")
            // For "wait 500" the argument is "500"; a step with no space has an empty argument.
            val argument = step.substringAfter(' ', "")
            when (step.substringBefore(' ')) {
                "open" -> host.open(argument)
                "pause" -> host.controller.pause()
                "resume" -> host.controller.resume()
                "finish" -> {
                    host.activity.finish()
                    // Robolectric does not run the lifecycle after finish, so it is walked here by
                    // hand.
                    host.controller.pause().stop().destroy()
                }
                "wait" -> host.runFor(argument.toLong())
                else -> host.post(step)
            }
            host.idle()
            show(host)
        }
    }

    private fun show(host: ShellHost) {
        host.page.scripts.drop(scriptsShown).forEach { println("page <- $it") }
        scriptsShown = host.page.scripts.size
        println("screen: web view ${visibility(host.webView.visibility)}, loading view ${visibility(host.loadingView.visibility)}, " +
                "url ${host.page.lastLoadedUrl}, system UI flags 0x${Integer.toHexString(host.container.systemUiVisibility)}")
        // nextStartedActivity removes the intent it returns, so each started intent prints only
        // once.
        shadowOf(host.activity).nextStartedActivity?.let { println("started intent: ${it.action} ${it.dataString}") }
        // Dialogs are compared by identity, so the same latest dialog prints only once.
        host.dialog()?.takeIf { it !== dialogShown }?.let {
            dialogShown = it
            println("dialog: ${shadowOf(it).title} / ${shadowOf(it).message}")
        }
        RecordingPrintManager.jobs.drop(jobsShown).forEach {
            val info = it.layout()
            println("print job: \"${it.name}\", ${info.pageCount} page(s), content type ${info.contentType} (photo = 1), media ${it.attributes.mediaSize?.id}")
        }
        jobsShown = RecordingPrintManager.jobs.size
    }

    /**
     * Any value other than VISIBLE or INVISIBLE prints as gone.
     */
    private fun visibility(value: Int) = when (value) {
        android.view.View.VISIBLE -> "visible"
        android.view.View.INVISIBLE -> "invisible"
        else -> "gone"
    }
}
