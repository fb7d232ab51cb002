/*
 * Prints one bitmap as a single-page colour photo job. printBitmap picks a landscape or portrait
 * unknown media size from the bitmap's shape and gives the print manager an adapter holding the
 * bitmap and the current scale mode. The framework then calls onLayout, which stores the chosen
 * attributes and reports one page. Later it calls onWrite, which draws that page into a PDF
 * through pageMatrix and writes it to the given descriptor.
 */
package printing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream
import java.io.IOException

/**
 * Prints one bitmap through Android's print system as a one-page photo job.
 */
class ImagePrinter(private val context: Context) {
    /**
     * Each printBitmap call copies the current value into its adapter, so a later setScaleMode
     * does not affect jobs that have already started.
     */
    private var scaleMode = SCALE_MODE_FILL

    /**
     * [SCALE_MODE_FIT] shows the whole image on the page, [SCALE_MODE_FILL] covers the page with it.
     */
    fun setScaleMode(mode: Int) {
        scaleMode = mode
    }

    /**
     * Returns the print job, or null when the device has no print system.
     */
    fun printBitmap(jobName: String, bitmap: Bitmap): PrintJob? {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // A square bitmap counts as portrait, because only a strictly greater width picks
        // landscape.
        val mediaSize = if (bitmap.width > bitmap.height) PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE
                        else PrintAttributes.MediaSize.UNKNOWN_PORTRAIT
        val attributes = PrintAttributes.Builder()
            .setMediaSize(mediaSize)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        return printManager.print(jobName, BitmapDocumentAdapter(jobName, bitmap, scaleMode), attributes)
    }

    private inner class BitmapDocumentAdapter(
        private val jobName: String,
        private val bitmap: Bitmap,
        private val scaleMode: Int
    ) : PrintDocumentAdapter() {
        /**
         * Set by onLayout and read by onWrite. The print framework lays out before it writes, so
         * this is assigned by the time onWrite runs.
         */
        private lateinit var attributes: PrintAttributes

        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes,
                              cancellationSignal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
            attributes = newAttributes
            val info = PrintDocumentInfo.Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build()
            // The second argument tells the framework whether the layout changed, so new
            // attributes lead to a rewrite.
            callback.onLayoutFinished(info, newAttributes != oldAttributes)
        }

        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor,
                             cancellationSignal: CancellationSignal?, callback: WriteResultCallback) {
            val document = PrintedPdfDocument(context, attributes)
            try {
                val page = document.startPage(1)
                val content = RectF(page.info.contentRect)
                // Clipping to the content area crops the overflow that fill mode produces, so
                // nothing is drawn into the margins.
                page.canvas.clipRect(content)
                page.canvas.drawBitmap(bitmap, pageMatrix(content), null)
                document.finishPage(page)
                // use closes the stream after writing, and the finally block still closes the
                // document when writing fails.
                FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: IOException) {
                callback.onWriteFailed(e.message)
            } finally {
                document.close()
            }
        }

        /**
         * Scales the bitmap to fit in or fill the content area and centres it there.
         */
        private fun pageMatrix(content: RectF): Matrix {
            // These divisions are in Float because the content sizes are floats. For a 500x700
            // content area and a 1000x1000 bitmap, scaleX is 0.5 and scaleY is 0.7. Fit uses 0.5
            // and draws 500x500, shifted down by 100. Fill uses 0.7 and draws 700x700, shifted
            // left by 100 and clipped at the edges.
            val scaleX = content.width() / bitmap.width
            val scaleY = content.height() / bitmap.height
            val scale = if (scaleMode == SCALE_MODE_FIT) minOf(scaleX, scaleY) else maxOf(scaleX, scaleY)
            return Matrix().apply {
                postScale(scale, scale)
                postTranslate(content.left + (content.width() - bitmap.width * scale) / 2,
                              content.top + (content.height() - bitmap.height * scale) / 2)
            }
        }
    }

    companion object {
        const val SCALE_MODE_FIT = 1
        const val SCALE_MODE_FILL = 2
    }
}
