/*
 * Renders a time statement as a multi-page A4 PDF in the app cache, and can hand a file to other
 * apps through a share chooser. makePdf draws a header, a summary table with one TOTAL row per
 * currency, per-project detail rows and a closing line. Pager holds the PdfDocument, the open page
 * and a y cursor that every drawing step reads and advances. Each row first calls ensure with its
 * height, which may finish the page and open a new one, so the canvas is fetched again after that
 * call. The document is finished, written to a file and only then closed.
 */
package com.renreto.app.export

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.renreto.app.data.Money
import com.renreto.app.data.Settings
import com.renreto.app.data.formatHours
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object StatementDoc {

    // A4 in PDF points (1 pt = 1/72 inch). Y grows downward, like a normal page.
    private const val PAGE_W = 595
    private const val PAGE_H = 842
    private const val MARGIN = 40f
    /**
     * Usable width is 595 − 2×40 = 515 pt. X positions below run from 0 to WIDTH because each
     * page's canvas is shifted right by MARGIN.
     */
    private const val WIDTH = PAGE_W - 2 * MARGIN
    /**
     * Rows must end above 842 − 40 = 802 pt, and ensure() compares the cursor plus the row height
     * against this value.
     */
    private const val BOTTOM = PAGE_H - MARGIN

    private val ink = Color.rgb(0x21, 0x21, 0x21)
    private val gray = Color.rgb(0x75, 0x75, 0x75)
    private val blue = Color.rgb(0x15, 0x65, 0xC0)
    private val lightLine = Color.rgb(0xC8, 0xD0, 0xD8)

    /**
     * A new Paint is built on every call. With RIGHT or CENTER alignment, the x passed to drawText
     * becomes the text's right edge or centre, which is how the numeric columns line up.
     */
    private fun paint(size: Float, bold: Boolean = false, color: Int = ink, align: Paint.Align = Paint.Align.LEFT) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; isFakeBoldText = bold; this.color = color; textAlign = align
        }

    fun makePdf(
        context: Context,
        st: Settings,
        periodLabel: String,
        fileTag: String,
        groups: List<StatementGroup>,
        totalsByCurrency: Map<String, Double>,
    ): File {
        val p = Pager()
        // The canvas getter dereferences the current page, so a page must be open before the
        // header draws.
        p.newPage()

        // ── Header band ───────────────────────────────────────────────
        run {
            val c = p.canvas
            // drawText takes a baseline, so each line draws at the cursor plus about its text
            // height and then advances p.y past it.
            c.drawText(st.userName.ifBlank { "Freelancer" }, 0f, p.y + 22f, paint(20f, bold = true, color = blue))
            c.drawText("TIME STATEMENT", WIDTH, p.y + 22f, paint(17f, bold = true, align = Paint.Align.RIGHT))
            p.y += 32f
            if (st.userEmail.isNotBlank()) {
                c.drawText(st.userEmail, 0f, p.y + 11f, paint(9.5f, color = gray)); p.y += 15f
            }
            // The issue date is the current time, always written with US month names whatever the
            // device locale is.
            val issued = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date())
            c.drawText("Period: $periodLabel", 0f, p.y + 12f, paint(10.5f))
            c.drawText("Issued: $issued", WIDTH, p.y + 12f, paint(10.5f, color = gray, align = Paint.Align.RIGHT))
            p.y += 20f
            c.drawRect(0f, p.y, WIDTH, p.y + 1.6f, paint(1f, color = blue)); p.y += 16f
        }

        // ── Summary table ─────────────────────────────────────────────
        run {
            val c = p.canvas
            c.drawText("SUMMARY", 0f, p.y + 13f, paint(12f, bold = true, color = blue))
            p.y += 22f
            val colHours = WIDTH * 0.72f
            val colAmount = WIDTH
            // Hours are right-aligned to 0.72×515 ≈ 370.8 pt. Labels are cut at 0.62×515 ≈ 319.3
            // pt so they stay clear of that column.
            val labelW = WIDTH * 0.62f
            c.drawText("Project", 0f, p.y + 11f, paint(9.5f, bold = true, color = gray))
            c.drawText("Hours", colHours, p.y + 11f, paint(9.5f, bold = true, color = gray, align = Paint.Align.RIGHT))
            c.drawText("Amount", colAmount, p.y + 11f, paint(9.5f, bold = true, color = gray, align = Paint.Align.RIGHT))
            p.y += 15f
            c.drawRect(0f, p.y, WIDTH, p.y + 0.8f, paint(1f, color = lightLine)); p.y += 5f

            // ensure() may start a new page, so the canvas is looked up again for each row
            for (g in groups) {
                p.ensure(20f)
                val label = if (g.clientName.isBlank()) g.projectName else "${g.projectName} · ${g.clientName}"
                p.canvas.drawText(fit(label, paint(10.5f), labelW), 0f, p.y + 12f, paint(10.5f))
                p.canvas.drawText(formatHours(g.hours), colHours, p.y + 12f, paint(10.5f, align = Paint.Align.RIGHT))
                p.canvas.drawText(Money.fmt(g.amount, g.currency), colAmount, p.y + 12f, paint(10.5f, align = Paint.Align.RIGHT))
                p.y += 19f
            }
            p.y += 2f
            p.canvas.drawRect(0f, p.y, WIDTH, p.y + 0.8f, paint(1f, color = lightLine)); p.y += 8f

            // Totals are kept per currency and never summed across currencies. Rows appear in the
            // map's iteration order.
            for ((cur, total) in totalsByCurrency) {
                p.ensure(20f)
                p.canvas.drawText("TOTAL", colHours, p.y + 13f, paint(11.5f, bold = true, align = Paint.Align.RIGHT))
                p.canvas.drawText(Money.fmt(total, cur), colAmount, p.y + 13f, paint(11.5f, bold = true, color = blue, align = Paint.Align.RIGHT))
                p.y += 20f
            }
        }

        // ── Detail ────────────────────────────────────────────────────
        val dayFmt = SimpleDateFormat("MMM d", Locale.US)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.US)
        for (g in groups) {
            p.y += 12f
            // This asks for 30 pt, which is more than the heading's 21 pt advance.
            p.ensure(30f)
            val c = p.canvas
            val heading = if (g.clientName.isBlank()) g.projectName else "${g.projectName} — ${g.clientName}"
            c.drawText(fit(heading, paint(12f, bold = true), WIDTH), 0f, p.y + 13f, paint(12f, bold = true, color = blue))
            p.y += 21f

            val noteW = WIDTH * 0.42f
            // sortedBy returns a new list, so the group's own entry order is left as it is.
            for (e in g.entries.sortedBy { it.startMillis }) {
                p.ensure(17f)
                val cc = p.canvas
                // Only times of day are shown, and the date comes from the start. An entry that
                // runs past midnight shows just its start day.
                val range = "${timeFmt.format(Date(e.startMillis))}–${timeFmt.format(Date(e.endMillis))}"
                cc.drawText("${dayFmt.format(Date(e.startMillis))}  $range", 0f, p.y + 11f, paint(9.5f, color = gray))
                if (e.note.isNotBlank()) {
                    // The note starts at 0.3×515 ≈ 154.5 pt and is cut to 0.42×515 ≈ 216.3 pt
                    // wide, so it ends at about 370.8 pt, short of the hours column at 0.78×515 ≈
                    // 401.7 pt.
                    cc.drawText(fit(e.note, paint(9.5f), noteW), WIDTH * 0.3f, p.y + 11f, paint(9.5f))
                }
                cc.drawText(formatHours(e.hours), WIDTH * 0.78f, p.y + 11f, paint(9.5f, align = Paint.Align.RIGHT))
                cc.drawText(Money.fmt(e.amount, g.currency), WIDTH, p.y + 11f, paint(9.5f, align = Paint.Align.RIGHT))
                p.y += 16.5f
            }
        }

        p.y += 22f
        p.ensure(16f)
        p.canvas.drawText("Thank you!", WIDTH / 2f, p.y + 11f, paint(9.5f, color = gray, align = Paint.Align.CENTER))
        // newPage only finishes the previous page, so the last open page has to be finished here
        // before writing.
        p.page?.let { p.doc.finishPage(it) }

        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The same fileTag yields the same name, so an earlier export with that tag is
        // overwritten.
        val file = File(dir, "Statement-$fileTag.pdf")
        FileOutputStream(file).use { p.doc.writeTo(it) }
        p.doc.close()
        return file
    }

    /** Truncate text with an ellipsis so it fits within maxWidth. */
    private fun fit(text: String, paint: Paint, maxWidth: Float): String {
        // If the text is too wide, characters are dropped from the end until text plus "…" fits.
        // If even "…" alone is too wide, the loop empties t and the result is just "…".
        if (paint.measureText(text) <= maxWidth) return text
        var t = text
        while (t.isNotEmpty() && paint.measureText("$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }

    /** Minimal multi-page writer that keeps the y-cursor and starts a new page when needed. */
    private class Pager {
        val doc = PdfDocument()
        private var pageNo = 0
        var page: PdfDocument.Page? = null
        var y = MARGIN

        /**
         * This throws if no page is open, which is why newPage must run before any drawing.
         */
        val canvas: Canvas get() = page!!.canvas
        fun newPage() {
            page?.let { doc.finishPage(it) }
            pageNo++
            val info = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create()
            page = doc.startPage(info)
            // The translation belongs to that page's canvas only, so it is repeated for every new
            // page. Vertical placement instead comes from resetting y to MARGIN.
            canvas.translate(MARGIN, 0f)   // content origin is the left margin
            y = MARGIN
        }
        /**
         * For example, at y = 790, ensure(17) gives 807 > 802, so a new page opens with y = 40.
         */
        fun ensure(height: Float) { if (y + height > BOTTOM) newPage() }
    }

    fun shareFile(context: Context, file: File, mime: String, chooserTitle: String) {
        // getUriForFile throws IllegalArgumentException when the file is outside the paths
        // configured for the provider with this authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, chooserTitle).apply {
            // The grant is repeated on the chooser intent so that it carries through the chooser
            // to the chosen app.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }
}
