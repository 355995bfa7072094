// Stand-in for android.graphics.pdf.PdfDocument's native side, which Robolectric lacks: a shadow that keeps
// what the app draws on each page (rectangles and text) and hands the writing of the PDF to Apache PDFBox.
// Registered for every test and the README start in src/test/resources/robolectric.properties.
package stubs

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<PageCanvas>()

    /** Keeps each drawing call as a step that replays it on a PDFBox page, top-left origin turned to PDF's bottom-left. */
    class PageCanvas(val pageWidth: Int, val pageHeight: Int) : Canvas() {
        val steps = mutableListOf<(PDPageContentStream) -> Unit>()

        // Always fills and ignores alpha, unlike Android, which honours the paint's style and
        // alpha.
        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            val color = paint.color
            steps += { it.setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f); it.addRect(left, pageHeight - bottom, right - left, bottom - top); it.fill() }
        }

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val color = paint.color
            val size = paint.textSize
            val bold = (paint.typeface?.style ?: Typeface.NORMAL) and Typeface.BOLD != 0
            steps += {
                it.setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f)
                it.beginText()
                it.setFont(PDType1Font(if (bold) Standard14Fonts.FontName.HELVETICA_BOLD else Standard14Fonts.FontName.HELVETICA), size)
                it.newLineAtOffset(x, pageHeight - y)
                it.showText(text)
                it.endText()
            }
        }
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = PageCanvas(pageInfo.pageWidth, pageInfo.pageHeight)
        pages += canvas
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
    }

    /**
     * Does nothing here, so every started page gets written; Android throws when the page is not
     * the current one.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            pages.forEach { canvas ->
                val page = PDPage(PDRectangle(canvas.pageWidth.toFloat(), canvas.pageHeight.toFloat()))
                document.addPage(page)
                PDPageContentStream(document, page).use { stream -> canvas.steps.forEach { it(stream) } }
            }
            document.save(out)
        }
    }

    /**
     * Does nothing here, so later calls still work; Android's close frees the document, and later
     * calls throw.
     */
    @Implementation
    protected fun close() {
    }
}
