/*
 * Checks the print bridge from the page's side. A message is posted as the page would post it, and
 * the reply is read back from the scripts the shell dispatches. The job the shell hands to the
 * print system is caught by RecordingPrintManager and laid out the way the print system would lay
 * it out. A failed request must leave that job list empty.
 */
package com.zenviza.gameshell

import android.print.PrintDocumentInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private val host = ShellHost().start()
    /**
     * A base64 PNG in a data URL, the form that the payload's data field carries.
     */
    private val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

    @Test
    fun imageIsHandedToThePrintSystemAsAOnePagePhoto() {
        host.post("""{"type": "printImage", "commandId": 4, "payload": {"data": "$png"}}""")
        assertEquals("complete", host.lastReply().getString("status"))
        // single() also fails the test if the shell handed over no job, or more than one.
        val job = RecordingPrintManager.jobs.single()
        assertEquals("GameShell Print Job", job.name)
        val info = job.layout()
        assertEquals(1, info.pageCount)
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_PHOTO, info.contentType)
    }

    @Test
    fun missingOrUnreadableDataFails() {
        host.post("""{"type": "print", "commandId": 5, "payload": {}}""")
        assertEquals("Missing payload", host.lastReply().getString("statusMessage"))
        host.post("""{"type": "print", "commandId": 6, "payload": {"data": "data:image/png;base64,=A=="}}""")
        assertEquals("fail", host.lastReply().getString("status"))
        assertEquals("Unable to parse payload", host.lastReply().getString("statusMessage"))
        // Robolectric decodes any bytes into a bitmap by default. Turning that off makes
        // well-formed base64 that is no image give no bitmap, so this case fails as well.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        host.post("""{"type": "print", "commandId": 7, "payload": {"data": "data:image/png;base64,aGVsbG8="}}""")
        assertEquals("Unable to parse payload", host.lastReply().getString("statusMessage"))
        assertEquals(0, RecordingPrintManager.jobs.size)
    }
}
