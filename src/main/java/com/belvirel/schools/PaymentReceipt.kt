/*
 * Renders one payment record, read from a JSONObject, as a single-page PDF receipt and writes it
 * to the target file. writePaymentReceipt draws a header band, then stacks labelled fields down
 * the page through drawField, which returns the next y so each field starts below the previous
 * one. drawText sets the color, size and typeface on the one shared Paint before every draw, so no
 * call relies on paint settings left by an earlier one. The document is closed in finally even
 * when drawing or writing throws.
 */
package com.belvirel.schools

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

internal fun writePaymentReceipt(target: File, payment: JSONObject, school: String, zone: String) {
    val locale = Locale.forLanguageTag("es-MX")
    val document = PdfDocument()
    try {
        // 595 by 842 points is the A4 page size in PDF units; every x, y and width below is in the
        // same points.
        val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        val canvas = page.canvas
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.rgb(8, 126, 131); canvas.drawRect(0f, 0f, 595f, 132f, paint)
        drawText(paint, canvas, "metis schools", 40f, 51f, 18f, Color.WHITE, true)
        drawText(paint, canvas, "Comprobante de pago", 40f, 94f, 28f, Color.WHITE, true)
        drawText(paint, canvas, school, 40f, 177f, 21f, bold = true)
        var y = 218f
        y = drawField(canvas, paint, y, "ALUMNO", string(payment, "full_name"))
        val concept = string(payment, "concept", "Mensualidad")
        val period = string(payment, "period").take(7)
        y = drawField(canvas, paint, y, "CONCEPTO", concept + if (period.isBlank()) "" else " · $period")
        // The stored value is read as cents with scale 2, so 12345 prints as 123.45 in the es-MX
        // currency format.
        val amount = NumberFormat.getCurrencyInstance(locale).format(
            BigDecimal.valueOf(number(payment, "amount_cents"), 2)
        )
        y = drawField(canvas, paint, y, "IMPORTE REGISTRADO", "$amount MXN")
        // If received_at is not an ISO instant or the zone id is invalid, the raw received_at text
        // is printed instead.
        val received = runCatching {
            Instant.parse(string(payment, "received_at")).atZone(ZoneId.of(zone))
                .format(DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm", locale))
        }.getOrElse { string(payment, "received_at") }
        // Any method other than "cash", blank included, prints as Transferencia.
        val method = if (string(payment, "method") == "cash") "Efectivo" else "Transferencia"
        y = drawField(canvas, paint, y, "FECHA Y FORMA DE PAGO", "$received · $method")
        // A voided payment shows its void state and reason, and its reference is then not printed.
        if (string(payment, "voided_at").isNotBlank()) {
            y = drawField(canvas, paint, y, "ESTADO", "ANULADO · ${string(payment, "void_reason")}")
        } else if (string(payment, "reference").isNotBlank()) {
            y = drawField(canvas, paint, y, "REFERENCIA", string(payment, "reference").take(200))
        }
        drawText(paint, canvas, "Folio: ${string(payment, "id")}", 40f, 780f, 9f, Color.rgb(96, 119, 129))
        drawText(paint, canvas, "Registro escolar consultado en Metis Schools.", 40f, 805f, 9f, Color.rgb(96, 119, 129))
        document.finishPage(page)
        FileOutputStream(target).use { document.writeTo(it) }
    } finally {
        document.close()
    }
}

private fun drawText(
    paint: Paint,
    canvas: Canvas,
    value: String,
    x: Float,
    y: Float,
    size: Float,
    color: Int = Color.rgb(23, 53, 65),
    bold: Boolean = false
) {
    paint.color = color
    paint.textSize = size
    paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    canvas.drawText(value, x, y, paint)
}

// Draws a label and its value word-wrapped to 510 pt, stopping before the footer area; returns the next y.
private fun drawField(canvas: Canvas, paint: Paint, y: Float, label: String, value: String): Float {
    var position = y
    drawText(paint, canvas, label, 40f, position, 10f, Color.rgb(96, 119, 129))
    position += 22f
    // measureText depends on size and typeface, so these are set to the body style before any
    // width is measured.
    paint.textSize = 14f
    paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    var line = ""
    // A blank value prints as "Sin registro"; newlines become spaces and the text is cut to 700
    // characters before splitting.
    for (word in value.ifBlank { "Sin registro" }.replace('\n', ' ').take(700).split(' ')) {
        // A single word wider than 510 still goes on an empty line, because wrapping happens only
        // when the line already has text.
        if (paint.measureText("$line $word".trim()) > 510 && line.isNotEmpty()) { drawText(paint, canvas, line, 40f, position, 14f); position += 20f; line = word } else line = "$line $word".trim()
        // Stops once y passes 730, so words beyond that point are dropped.
        if (position > 730) break
    }
    // The last pending line is drawn only while still above the limit, followed by a 43-point gap
    // before the next field.
    if (position <= 730) { drawText(paint, canvas, line, 40f, position, 14f); position += 43f }
    return position
}
