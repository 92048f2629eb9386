/*
 * Stand-in for Android's PDF engine under Robolectric, which has no shadow for
 * android.graphics.pdf.PdfDocument: there its natives do nothing and startPage() throws.
 * ShadowPdfDocument implements PdfDocument's natives, keeps each page's canvas, and on writeTo()
 * hands what each canvas drew (Robolectric's LEGACY canvas history: texts and filled rects, at the
 * canvas's translation) to PDFBox, which writes a real PDF. ShadowPdfPaint keeps Paint's fake-bold
 * flag, which LEGACY's ShadowPaint drops, so bold text is written bold. Registered for every test
 * in src/test/resources/robolectric.properties.
 */
package com.renreto.app.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowPaint
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var real: PdfDocument
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Canvas>>()

    @ForType(PdfDocument::class)
    interface PdfDocumentReflector {
        @Direct
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page
    }

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        reflector(PdfDocumentReflector::class.java, real).startPage(info).also { pages += info to it.canvas }

    @Implementation
    fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun nativeFinishPage(document: Long) = Unit

    @Implementation
    fun nativeClose(document: Long) = Unit

    @Implementation
    fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        PDDocument().use { pdf ->
            val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            for ((info, canvas) in pages) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                pdf.addPage(page)
                val drawn = Shadow.extract<ShadowLegacyCanvas>(canvas)
                val dx = ReflectionHelpers.getField<Float>(drawn, "translateX")
                // Android's y grows downward from the top; PDF's grows upward from the bottom.
                val top = info.pageHeight - ReflectionHelpers.getField<Float>(drawn, "translateY")
                PDPageContentStream(pdf, page).use { s ->
                    for (i in 0 until drawn.rectPaintHistoryCount) {
                        val r = drawn.getDrawnRect(i)
                        s.setColor(r.paint.color)
                        s.addRect(dx + r.left, top - r.bottom, r.right - r.left, r.bottom - r.top)
                        s.fill()
                    }
                    for (i in 0 until drawn.textHistoryCount) {
                        val t = drawn.getDrawnTextEvent(i)
                        val font = if (t.paint.isFakeBoldText) bold else regular
                        // Standard fonts have no glyph for some currency signs; those show as '?'.
                        val text = t.text.map { c -> if (runCatching { font.encode("$c") }.isSuccess) c else '?' }
                            .joinToString("")
                        val width = font.getStringWidth(text) / 1000f * t.paint.textSize
                        val x = dx + t.x - when (t.paint.textAlign) {
                            Paint.Align.CENTER -> width / 2f
                            Paint.Align.RIGHT -> width
                            else -> 0f
                        }
                        s.beginText()
                        s.setFont(font, t.paint.textSize)
                        s.setColor(t.paint.color)
                        s.newLineAtOffset(x, top - t.y)
                        s.showText(text)
                        s.endText()
                    }
                }
            }
            pdf.save(out)
        }
    }

    private fun PDPageContentStream.setColor(argb: Int) =
        setNonStrokingColor((argb shr 16 and 0xFF) / 255f, (argb shr 8 and 0xFF) / 255f, (argb and 0xFF) / 255f)

    companion object {
        /** A page's canvas: a LEGACY native canvas, so that Canvas.release() finds it. */
        @JvmStatic
        @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }
}

@Implements(Paint::class)
class ShadowPdfPaint : ShadowPaint() {
    @Implementation
    fun setFakeBoldText(fakeBold: Boolean) {
        setFlags(if (fakeBold) getFlags() or Paint.FAKE_BOLD_TEXT_FLAG else getFlags() and Paint.FAKE_BOLD_TEXT_FLAG.inv())
    }
}
