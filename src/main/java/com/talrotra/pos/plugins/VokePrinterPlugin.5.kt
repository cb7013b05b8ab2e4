package com.talrotra.pos.plugins

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

@CapacitorPlugin(
    name = "VokePrinter",
    permissions = [
        Permission(alias = "bluetoothScan", strings = [Manifest.permission.BLUETOOTH_SCAN]),
        Permission(alias = "bluetoothConnect", strings = [Manifest.permission.BLUETOOTH_CONNECT])
    ]
)
class VokePrinterPlugin : Plugin() {

    private enum class TextAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    // Draws a printable kitchen order sheet onto a bitmap and trims the unused bottom.
    private fun renderKitchenTextBitmap(
        text: String,
        paperSize: String,
        profile: JSObject?,
        rawTemplate: String,
        orderNumber: String
    ): Bitmap {
        val widthDots = paperWidthDots(paperSize, profile)
        val compact = widthDots <= 384
        // Locale.US keeps lowercasing independent of the device locale. Blank and unknown names
        // fall through to the classic sizes.
        val template = rawTemplate.lowercase(Locale.US).ifBlank { "classic" }
        val isCompactTemplate = template == "compact"
        val isBoldTemplate = template == "bold"
        val isBoxedTemplate = template == "boxed"
        val isChecklistTemplate = template == "checklist"
        val isStationTemplate = template == "station"
        val marginX = when {
            isCompactTemplate && compact -> 8f
            isCompactTemplate -> 10f
            isBoxedTemplate -> 14f
            compact -> 12f
            else -> 16f
        }
        // Truncated to whole dots.
        val contentWidth = (widthDots - (marginX * 2)).toInt()
        val cleanLines = text.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val estimatedLines = cleanLines.size
        val lineHeight = when {
            isCompactTemplate -> if (compact) 26 else 30
            isBoldTemplate || isStationTemplate -> if (compact) 40 else 48
            else -> if (compact) 34 else 40
        }
        val height = (estimatedLines * lineHeight) + 360

        // Height is estimated from the raw line count, not the wrapped lines, and clamped to
        // 520..24000. Ten classic lines on compact paper give 10*34+360 = 700. Content past the
        // clamp is drawn off the bitmap.
        val bitmap = Bitmap.createBitmap(widthDots, height.coerceAtMost(24_000).coerceAtLeast(520), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = when {
                isBoldTemplate || isStationTemplate -> if (compact) 2.8f else 3.4f
                isCompactTemplate -> 1.6f
                else -> if (compact) 2.0f else 2.5f
            }
        }
        val dashedPaint = Paint(strokePaint).apply {
            pathEffect = DashPathEffect(
                floatArrayOf(
                    if (isCompactTemplate) 6f else 10f,
                    if (isCompactTemplate) 5f else 7f
                ),
                0f
            )
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = if (compact) 2f else 2.8f
        }
        // The top margin equals the horizontal margin.
        var y = marginX
        // Station puts the second line on top and the first line below it. With a single line both
        // fall back to the first line.
        val title = if (isStationTemplate) cleanLines.getOrNull(1) ?: cleanLines.firstOrNull() ?: "طلب مطبخ" else cleanLines.firstOrNull() ?: "طلب مطبخ"
        val subtitle = if (isStationTemplate) cleanLines.firstOrNull() else cleanLines.getOrNull(1)
        val titleSize = when {
            isStationTemplate -> if (compact) 31f else 38f
            isBoldTemplate -> if (compact) 30f else 35f
            isCompactTemplate -> if (compact) 22f else 25f
            else -> if (compact) 26f else 30f
        }

        y += drawTextBlock(canvas, title, marginX, y, contentWidth, titleSize, bold = true, align = TextAlign.CENTER)

        // Skips the subtitle when it duplicates the title, as in the single-line station case.
        if (!subtitle.isNullOrBlank() && subtitle != title) {
            y += if (isCompactTemplate) 2f else 5f
            y += drawTextBlock(
                canvas = canvas,
                text = subtitle,
                x = marginX,
                y = y,
                width = contentWidth,
                textSize = if (compact) 17f else 20f,
                bold = true,
                align = TextAlign.CENTER
            )
        }

        // Falls back to the first line that carries an order label. Without a colon,
        // substringAfter returns the whole line.
        val normalizedOrderNumber = orderNumber.ifBlank {
            cleanLines.firstOrNull { it.contains("رقم الطلب") || it.contains("Order", ignoreCase = true) }?.substringAfter(":")?.trim().orEmpty()
        }
        if (normalizedOrderNumber.isNotBlank()) {
            if (
                isBoldTemplate ||
                isStationTemplate ||
                isBoxedTemplate ||
                isChecklistTemplate
            ) {
                y += if (isCompactTemplate) 5f else 8f
                val badgeHeight = if (compact) 40f else 48f
                canvas.drawRoundRect(
                    RectF(marginX, y, widthDots - marginX, y + badgeHeight),
                    7f,
                    7f,
                    fillPaint
                )
                // The badge has a fixed height, so the returned text height is ignored and y
                // advances by badgeHeight instead.
                drawTextBlock(
                    canvas = canvas,
                    text = "طلب $normalizedOrderNumber",
                    x = marginX + 8f,
                    y = y + 8f,
                    width = contentWidth - 16,
                    textSize = if (compact) 22f else 26f,
                    bold = true,
                    align = TextAlign.CENTER,
                    color = Color.WHITE
                )
                y += badgeHeight + if (isCompactTemplate) 7f else 10f
            } else {
                y += if (isCompactTemplate) 5f else 8f
            }
        } else {
            y += if (isCompactTemplate) 5f else 8f
        }

        // The first two lines were already used as title and subtitle, and the station template
        // swaps their order. With one line only that line is skipped. An empty list stays empty.
        cleanLines.drop(if (cleanLines.size > 1) 2 else 1).forEach { line ->
            val isSeparator = line.all { it == '=' || it == '-' || it == '.' || it.isWhitespace() }
            if (isSeparator) {
                val dash = if (line.contains("=") || isBoxedTemplate) strokePaint else dashedPaint
                canvas.drawLine(marginX, y, widthDots - marginX, y, dash)
                y += if (isCompactTemplate) 6f else 10f
                return@forEach
            }

            val isItemLine = line.contains("×") || line.startsWith("[ ]") || line.startsWith("- ")
            val isFooter = line.contains("VokePOS", ignoreCase = true) || line.contains("TalroTra", ignoreCase = true)
            // Item lines take precedence, so an item containing ':' keeps item sizing.
            val isMetaLine = line.contains(":") && !isItemLine
            val displayLine = if (isChecklistTemplate && line.startsWith("[ ]")) line.removePrefix("[ ]").trim() else line
            // Checklist items draw a box at the right edge. The text width shrinks by the box plus
            // an 8-dot gap so text does not overlap it.
            if (isChecklistTemplate && line.startsWith("[ ]")) {
                val box = if (compact) 16f else 19f
                canvas.drawRect(widthDots - marginX - box, y + 5f, widthDots - marginX, y + 5f + box, borderPaint)
                y += drawTextBlock(
                    canvas = canvas,
                    text = displayLine,
                    x = marginX,
                    y = y,
                    width = (contentWidth - box - 8).toInt().coerceAtLeast(1),
                    textSize = if (compact) 22f else 26f,
                    bold = true,
                    align = TextAlign.RIGHT
                )
                y += if (isFooter) 5f else when {
                    isItemLine && isCompactTemplate -> 3f
                    isItemLine -> 7f
                    isCompactTemplate -> 2f
                    else -> 4f
                }
                return@forEach
            }
            val textSize = when {
                isFooter -> if (compact) 13f else 15f
                isItemLine && isBoldTemplate -> if (compact) 26f else 31f
                isItemLine && isStationTemplate -> if (compact) 24f else 29f
                isItemLine && isCompactTemplate -> if (compact) 19f else 22f
                isItemLine -> if (compact) 22f else 26f
                isMetaLine && isCompactTemplate -> if (compact) 15f else 17f
                isMetaLine -> if (compact) 17f else 19f
                else -> if (compact) 16f else 18f
            }
            y += drawTextBlock(
                canvas = canvas,
                text = displayLine,
                x = marginX,
                y = y,
                width = contentWidth,
                textSize = textSize,
                bold = true,
                align = if (isFooter) TextAlign.CENTER else TextAlign.RIGHT
            )
            y += if (isFooter) 5f else when {
                isItemLine && isCompactTemplate -> 3f
                isItemLine -> 7f
                isCompactTemplate -> 2f
                else -> 4f
            }
        }

        // The border is drawn after the content so it spans the final y. It is inset by half the
        // margin and excludes the bottom margin added next.
        if (isBoxedTemplate) {
            canvas.drawRoundRect(
                RectF(marginX / 2f, marginX / 2f, widthDots - marginX / 2f, marginX / 2f + y),
                9f,
                9f,
                borderPaint
            )
        }

        y += marginX
        // Rounds up to whole pixel rows; the floor of 1 keeps the crop height positive.
        val finalHeight = max(1, ceil(y.toDouble()).toInt())
        // y can run past the clamped bitmap height, so the crop height is capped at the bitmap
        // height to stay inside its bounds.
        val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, min(bitmap.height, finalHeight))
        bitmap.recycle()
        return trimBottomWhitespace(cropped)
    }
}
