package com.talrotra.pos.plugins

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission

@CapacitorPlugin(
    name = "VokePrinter",
    permissions = [
        Permission(alias = "bluetoothConnect", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "bluetoothScan", strings = [Manifest.permission.BLUETOOTH_SCAN]),
    ],
)
class VokePrinterPlugin : Plugin() {
    private enum class TextAlign {
        LEFT,
        CENTER,
        RIGHT,
    }

    private fun renderDesignedTextFallbackBitmap(text: String, paperSize: String, profile: JSObject): Bitmap {
        val width = paperWidthDots(paperSize, profile)
        // Paper 512 dots wide or less uses the smaller margins and font sizes.
        val compact = width <= 512
        val margin = if (compact) 14f else 18f
        val drawableWidth = (width - margin * 2).toInt()
        val rawLines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        // Sizes the bitmap by line count before drawing. For example, 10 compact lines give
        // 10*38+420 = 800, and the result is clamped to 700..24000.
        val estimatedHeight = (rawLines.size * if (compact) 38 else 44) + 420
        val bitmap = Bitmap.createBitmap(width, minOf(24000, maxOf(700, estimatedHeight)), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = if (compact) 2f else 2.5f
        }
        val dashedPaint = Paint(strokePaint).apply {
            pathEffect = DashPathEffect(floatArrayOf(9f, 7f), 0f)
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.FILL }
        var y = margin
        val title = rawLines.firstOrNull() ?: "VokePOS"
        val titleSize = if (compact) 29f else 34f
        y += drawTextBlock(canvas, title, margin, y, drawableWidth, titleSize, true, TextAlign.CENTER) + 10f
        canvas.drawLine(margin, y, width - margin, y, strokePaint)
        y += 16f

        // Only the last line matching a total keyword gets the filled box, and earlier matches
        // print as plain lines. With no match the index is -1, which no drawn line can equal.
        val totalIndex = rawLines.indexOfLast { it.contains("Total", true) || it.contains("الصافي") || it.contains("الإجمالي") || it.contains("Net", true) }
        val footerIndex = rawLines.indexOfFirst { it.contains("TalroTra", true) }
        // The first line was already drawn as the title. Adding 1 to the offset keeps indexes
        // aligned with totalIndex and footerIndex.
        rawLines.drop(1).forEachIndexed { indexOffset, line ->
            val index = indexOffset + 1
            val isFooter = index == footerIndex
            val isTotal = index == totalIndex
            if (!isTotal) {
                val isHeader = line.contains("Invoice", true) || line.contains("فاتورة") || line.contains("Payment", true) || line.contains("Customer", true) || line.contains("Cashier", true)
                // Skips the dashed separator for headers within 80px of the top margin, just under
                // the title.
                if (isHeader && y > margin + 80f) {
                    canvas.drawLine(margin, y, width - margin, y, dashedPaint)
                    y += 10f
                }
                // Lines of 24 characters or fewer get a larger font, but the footer keeps its own
                // size.
                val shortLine = line.length <= 24 && !isFooter
                val size = if (isFooter) { if (compact) 16f else 18f } else if (shortLine) { if (compact) 21f else 24f } else { if (compact) 18f else 21f }
                // A single character from the Arabic block (U+0600–U+06FF) makes the whole line
                // right-aligned.
                val hasArabic = line.any { it.code in 0x0600..0x06FF }
                val align = if (hasArabic) TextAlign.RIGHT else TextAlign.LEFT
                y += drawTextBlock(canvas, line, margin, y, drawableWidth, size, true, align) + 8f
            } else {
                y += 8f
                val boxHeight = if (compact) 54f else 64f
                canvas.drawRoundRect(RectF(margin, y, width - margin, y + boxHeight), 13f, 13f, fillPaint)
                // White text inside the black box, inset 10 on each side, hence width minus 20.
                // The box height is fixed and ignores the text height.
                drawTextBlock(canvas, line, margin + 10f, y + 10f, drawableWidth - 20, if (compact) 22f else 26f, true, TextAlign.CENTER, Color.WHITE)
                y += boxHeight + 12f
            }
        }
        y += 8f
        canvas.drawLine(margin, y, width - margin, y, dashedPaint)
        y += margin
        // Crops to the height actually drawn, at least 1 and never more than the allocated height.
        val croppedHeight = minOf(bitmap.height, maxOf(1, kotlin.math.ceil(y).toInt()))
        val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, croppedHeight)
        // The full-height bitmap is not used after cropping.
        bitmap.recycle()
        return trimBottomWhitespace(cropped)
    }

    private fun renderPrinterTestBitmap(receipt: JSObject, paperSize: String, profile: JSObject): Bitmap {
        val width = paperWidthDots(paperSize, profile, receipt)
        val compact = width <= 512
        val padding = if (compact) 12f else 16f
        val contentWidth = (width - padding * 2).toInt()
        // Fixed canvas height. The unused bottom is cropped after drawing.
        val bitmap = Bitmap.createBitmap(width, if (compact) 520 else 620, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = if (compact) 2f else 2.4f }
        val dashedPaint = Paint(linePaint).apply { pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f) }
        var y = padding
        val business = receipt.optString("businessName").ifBlank { "VokePOS" }
        val branch = receipt.optString("branchName").ifBlank { "اختبار الطابعة" }
        y += drawTextBlock(canvas, business, padding, y, contentWidth, if (compact) 26f else 30f, true, TextAlign.CENTER)
        y += drawTextBlock(canvas, "اختبار طباعة", padding, y, contentWidth, if (compact) 19f else 22f, true, TextAlign.CENTER) + 8f
        canvas.drawLine(padding, y, width - padding, y, linePaint)
        y += 12f
        y += drawPair(canvas, "الفرع", branch, padding, y, contentWidth, compact)
        y += drawPair(canvas, "المقاس", paperSize, padding, y, contentWidth, compact)
        y += drawPair(canvas, "الوقت", readableDate(receipt.optString("createdAt")), padding, y, contentWidth, compact)
        y += 8f
        canvas.drawLine(padding, y, width - padding, y, dashedPaint)
        y += 12f
        y += drawTextBlock(canvas, "إذا كانت هذه الورقة واضحة ومكتملة، اضغط تأكيد داخل التطبيق.", padding, y, contentWidth, if (compact) 18f else 20f, true, TextAlign.RIGHT) + 8f
        y += drawTextBlock(canvas, "VokePOS printer test", padding, y, contentWidth, if (compact) 16f else 18f, true, TextAlign.CENTER) + 8f
        canvas.drawLine(padding, y, width - padding, y, dashedPaint)
        y += 12f
        y += drawTextBlock(canvas, "By pos-vendor.example - 01000000000", padding, y, contentWidth, if (compact) 14f else 16f, true, TextAlign.CENTER) + padding
        val croppedHeight = minOf(bitmap.height, maxOf(1, kotlin.math.ceil(y).toInt()))
        val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, croppedHeight)
        bitmap.recycle()
        return trimBottomWhitespace(cropped)
    }

    private fun drawPair(canvas: Canvas, label: String, value: String, x: Float, y: Float, width: Int, compact: Boolean, muted: Boolean = false, forcedTextSize: Float? = null): Float {
        // The value takes the left side and the label the right 40%, with an 8px gap. The row
        // height is the taller of the two plus 3.
        val labelWidth = (width * 0.40f).toInt()
        val valueWidth = width - labelWidth - 8
        val textSize = forcedTextSize ?: if (muted && compact) 13f else if (muted) 15f else if (compact) 15f else 17f
        val valueHeight = drawTextBlock(canvas, value, x, y, valueWidth, textSize, true, TextAlign.LEFT)
        val labelHeight = drawTextBlock(canvas, label, x + valueWidth + 8, y, labelWidth, textSize, true, TextAlign.RIGHT)
        return maxOf(valueHeight, labelHeight) + 3f
    }

    private fun drawTextBlock(canvas: Canvas, text: String, x: Float, y: Float, width: Int, textSizeSp: Float, bold: Boolean, align: TextAlign, color: Int = Color.BLACK): Float {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = textSizeSp
            typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
        val layoutAlign = when (align) {
            TextAlign.LEFT -> Layout.Alignment.ALIGN_NORMAL
            TextAlign.CENTER -> Layout.Alignment.ALIGN_CENTER
            TextAlign.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        }
        // LEFT resolves text with no strong characters as LTR, and CENTER and RIGHT resolve it as
        // RTL. ALIGN_NORMAL and ALIGN_OPPOSITE are relative to the direction each paragraph
        // resolves to.
        val direction = if (align == TextAlign.LEFT) TextDirectionHeuristics.FIRSTSTRONG_LTR else TextDirectionHeuristics.FIRSTSTRONG_RTL
        // StaticLayout needs a positive width, so non-positive widths are raised to 1. Padding is
        // off, so the returned height is just the laid-out lines.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxOf(1, width))
            .setAlignment(layoutAlign)
            .setTextDirection(direction)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .build()
        // save and restore keep the translate from shifting later drawing.
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        return layout.height.toFloat()
    }
}
