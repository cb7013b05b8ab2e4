package com.talrotra.pos.plugins

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

@CapacitorPlugin(
    name = "VokePrinter",
    permissions = [
        Permission(alias = "bluetoothConnect", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "bluetoothScan", strings = [Manifest.permission.BLUETOOTH_SCAN])
    ]
)
class VokePrinterPlugin : Plugin() {
    private enum class TextAlign { LEFT, CENTER, RIGHT }

    // Scales a CSS font size to printer dots, never going below 9.
    private fun receiptTextSize(cssToDotScale: Float, receiptFontScale: Float, base: Float): Float =
        (base * cssToDotScale * receiptFontScale).coerceAtLeast(9f)

    // Draws a label on the left and its value on the right; returns the row height.
    private fun receiptLine(
        contentWidth: Int,
        canvas: Canvas,
        padding: Float,
        y: Ref.FloatRef,
        label: String,
        value: String,
        size: Float,
        bold: Boolean = true
    ): Float {
        // A blank value prints as "-" so the row never looks cut off. The value is always bold,
        // whatever `bold` says.
        val cleanValue = value.ifBlank { "-" }
        // The label gets 44% of the width and the value the rest minus an 8-dot gap. For example,
        // contentWidth 500 gives a 220-dot label and a 272-dot value.
        val labelWidth = (contentWidth * 0.44f).toInt()
        val valueWidth = contentWidth - labelWidth - 8
        val labelHeight = drawTextBlock(canvas, label, padding, y.element, labelWidth, size, bold, TextAlign.LEFT)
        val valueHeight = drawTextBlock(
            canvas, cleanValue, padding + labelWidth + 8, y.element, valueWidth, size, true, TextAlign.RIGHT
        )
        // This does not move y. Callers add the returned height (the taller column plus 3 dots of
        // spacing) themselves.
        return max(labelHeight, valueHeight) + 3f
    }

    private fun drawDivider(
        canvas: Canvas,
        padding: Float,
        y: Ref.FloatRef,
        width: Int,
        linePaint: Paint,
        dashedPaint: Paint,
        strong: Boolean = false
    ) {
        canvas.drawLine(padding, y.element, width - padding, y.element, if (strong) linePaint else dashedPaint)
    }

    private fun drawHeaderBox(
        thinPaint: Paint,
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float = 8f,
        paint: Paint = thinPaint
    ) {
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
    }

    // Draws the logo (or the title when there is no logo), the branch name and the header note.
    private fun drawBrand(
        y: Ref.FloatRef,
        padding: Float,
        contentWidth: Int,
        logo: Bitmap?,
        cssToDotScale: Float,
        canvas: Canvas,
        title: String?,
        isBoldTemplate: Boolean,
        isWhiteTicketTemplate: Boolean,
        branch: String,
        headerNote: String?,
        width: Int,
        receiptFontScale: Float,
        thinPaint: Paint,
        centerBox: Boolean = false
    ) {
        // startY is taken before the 6-dot top inset so the box, drawn last, encloses both insets
        // around the content.
        val startY = y.element
        y.element += if (centerBox) 6f else 0f
        val innerX = padding + if (centerBox) 6f else 0f
        // The width shrinks by 12 to match the 6-dot inset on each side.
        val innerWidth = contentWidth - if (centerBox) 12 else 0
        if (logo != null) {
            val maxLogoWidth = min(innerWidth.toFloat(), 130f * cssToDotScale)
            val maxLogoHeight = 55f * cssToDotScale
            // This fits inside both limits and is capped at 1, so the logo is never enlarged. For
            // example, a 400x100 logo with cssToDotScale 2 is limited to 260x110, so ratio =
            // min(0.65, 1.1) = 0.65, giving 260x65.
            val ratio = min(maxLogoWidth / logo.width, maxLogoHeight / logo.height).coerceAtMost(1f)
            // This keeps at least 1 dot in each dimension after scaling down.
            val logoWidth = max(1, (logo.width * ratio).toInt())
            val logoHeight = max(1, (logo.height * ratio).toInt())
            val left = innerX + (innerWidth - logoWidth) / 2f
            val dest = RectF(left, y.element, logoWidth + left, y.element + logoHeight)
            canvas.drawBitmap(logo, null, dest, Paint(Paint.ANTI_ALIAS_FLAG))
            y.element += logoHeight + 4f
        } else {
            // With no logo, title must be non-null or this throws.
            y.element += drawTextBlock(
                canvas, title!!, innerX, y.element, innerWidth,
                receiptTextSize(
                    cssToDotScale, receiptFontScale,
                    if (isBoldTemplate) 22f else if (isWhiteTicketTemplate) 21f else 18f
                ),
                true, TextAlign.CENTER
            )
        }
        // This skips the branch when it repeats the title.
        if (branch.isNotBlank() && branch != title) {
            y.element += 2f
            y.element += drawTextBlock(
                canvas, branch, innerX, y.element, innerWidth,
                receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER
            )
        }
        // headerNote must be non-null. A blank note adds no height.
        if (headerNote!!.isNotBlank()) {
            y.element += 4f
            y.element += drawTextBlock(
                canvas, headerNote, innerX, y.element, innerWidth,
                receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER
            )
        }
        y.element += if (centerBox) 6f else 0f
        if (centerBox) {
            drawHeaderBox(thinPaint, canvas, padding, startY, width - padding, y.element)
        }
    }

    // Draws the boxed delivery address, only for delivery orders with an address.
    private fun drawDeliveryBlock(
        isDelivery: Boolean,
        deliveryAddress: String,
        y: Ref.FloatRef,
        canvas: Canvas,
        padding: Float,
        contentWidth: Int,
        width: Int,
        linePaint: Paint,
        cssToDotScale: Float,
        receiptFontScale: Float,
        thinPaint: Paint
    ) {
        // Nothing is drawn and y is unchanged unless this is a delivery order with a non-blank
        // address.
        if (isDelivery && deliveryAddress.isNotBlank()) {
            val blockTop = y.element
            y.element += 7f
            y.element += drawTextBlock(
                canvas, "\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u062f\u0644\u064a\u0641\u0631\u064a",
                padding + 7f, y.element, contentWidth - 14,
                receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.RIGHT
            )
            y.element += 4f
            y.element += drawTextBlock(
                canvas, deliveryAddress, padding + 7f, y.element, contentWidth - 14,
                receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.RIGHT
            )
            y.element += 7f
            // The box is drawn after the text so it spans from blockTop to the final y.
            drawHeaderBox(thinPaint, canvas, padding, blockTop, width - padding, y.element, 8f, linePaint)
            y.element += 6f
        }
    }

    private fun drawInfoLines(
        y: Ref.FloatRef,
        paymentMethod: String?,
        customerName: String,
        customerPhone: String,
        cashier: String,
        cssToDotScale: Float,
        receiptFontScale: Float,
        contentWidth: Int,
        canvas: Canvas,
        padding: Float,
        sale: JSONObject,
        size: Float = receiptTextSize(cssToDotScale, receiptFontScale, 10f)
    ) {
        // paymentMethod must be non-null.
        y.element += receiptLine(contentWidth, canvas, padding, y, "Payment", paymentMethod!!, size)
        if (customerName.isNotBlank()) {
            y.element += receiptLine(contentWidth, canvas, padding, y, "Customer", customerName, size)
        }
        // The phone is only shown together with a customer name.
        if (customerName.isNotBlank() && customerPhone.isNotBlank()) {
            y.element += receiptLine(contentWidth, canvas, padding, y, "Phone", customerPhone, size)
        }
        // The fallback order is cashier, then the sale's operatorName, then "POS".
        val cashierName = cashier.ifBlank { sale.optString("operatorName").ifBlank { "POS" } }
        y.element += receiptLine(contentWidth, canvas, padding, y, "Cashier", cashierName, size)
    }

    /**
     * The fallback order is productName, then name, then productId. "Item n" is used only when
     * productId is absent, and n counts from 1.
     */
    private fun itemName(item: JSONObject, index: Int): String =
        item.optString("productName").ifBlank {
            item.optString("name").ifBlank { item.optString("productId", "Item ${index + 1}") }
        }

    // Draws subtotal, discount, delivery and tax lines followed by the total.
    private fun drawSummary(
        y: Ref.FloatRef,
        canvas: Canvas,
        padding: Float,
        width: Int,
        isBoldTemplate: Boolean,
        linePaint: Paint,
        dashedPaint: Paint,
        sale: JSONObject,
        blackPaint: Paint,
        contentWidth: Int,
        cssToDotScale: Float,
        receiptFontScale: Float,
        thinPaint: Paint,
        totalLabel: String = "Total",
        boxedTotal: Boolean = false,
        invertedTotal: Boolean = false
    ) {
        y.element += 4f
        canvas.drawLine(padding, y.element, width - padding, y.element, if (isBoldTemplate) linePaint else dashedPaint)
        y.element += 7f
        // Subtotal and total are printed from totalAmount and netAmount as given. They are not
        // recomputed from the lines below.
        y.element += receiptLine(
            contentWidth, canvas, padding, y, "Subtotal", money(sale.opt("totalAmount")),
            receiptTextSize(cssToDotScale, receiptFontScale, 10f)
        )
        val discount = safeDouble(sale.opt("discount"))
        val tax = safeDouble(sale.opt("taxAmount"))
        val delivery = safeDouble(sale.opt("deliveryFee"))
        // Discount, delivery and tax rows appear only when positive, so zero or negative amounts
        // are omitted.
        if (discount > 0.0) {
            y.element += receiptLine(
                contentWidth, canvas, padding, y, "Discount", "-" + money(discount),
                receiptTextSize(cssToDotScale, receiptFontScale, 10f)
            )
        }
        if (delivery > 0.0) {
            y.element += receiptLine(
                contentWidth, canvas, padding, y, "Delivery", money(delivery),
                receiptTextSize(cssToDotScale, receiptFontScale, 10f)
            )
        }
        if (tax > 0.0) {
            y.element += receiptLine(
                contentWidth, canvas, padding, y, "Tax", money(tax),
                receiptTextSize(cssToDotScale, receiptFontScale, 10f)
            )
        }
        y.element += 5f
        val totalTop = y.element
        // The total band's height equals the large text size, for example 28 on the bold template
        // before scaling.
        val totalHeight = receiptTextSize(cssToDotScale, receiptFontScale, if (isBoldTemplate) 28f else 24f)
        if (invertedTotal) {
            // White text on a filled black box.
            canvas.drawRoundRect(
                RectF(padding, y.element, width - padding, y.element + totalHeight), 7f, 7f, blackPaint
            )
            // The return values are ignored here because y is reset from totalTop afterwards.
            drawTextBlock(
                canvas, totalLabel, padding + 8f, y.element + 7f, contentWidth / 2 - 8,
                receiptTextSize(cssToDotScale, receiptFontScale, 12f), true, TextAlign.LEFT, Color.WHITE
            )
            drawTextBlock(
                canvas, money(sale.opt("netAmount")), padding + contentWidth / 2, y.element + 6f,
                contentWidth / 2 - 6, receiptTextSize(cssToDotScale, receiptFontScale, 13f), true,
                TextAlign.RIGHT, Color.WHITE
            )
        } else {
            canvas.drawLine(padding, y.element, width - padding, y.element, linePaint)
            y.element += 5f
            drawTextBlock(
                canvas, totalLabel, padding, y.element, contentWidth / 2 - 4,
                receiptTextSize(cssToDotScale, receiptFontScale, 12f), true, TextAlign.LEFT
            )
            drawTextBlock(
                canvas, money(sale.opt("netAmount")), padding + contentWidth / 2, y.element, contentWidth / 2,
                receiptTextSize(cssToDotScale, receiptFontScale, 12f), true, TextAlign.RIGHT
            )
        }
        // y is set from totalTop rather than accumulated, so the 5-dot offset in the plain branch
        // stays inside the band.
        y.element = totalTop + totalHeight + if (boxedTotal) 6f else 8f
        // The inverted total already has a filled box, so the outline is only added to the plain
        // one.
        if (boxedTotal && !invertedTotal) {
            drawHeaderBox(thinPaint, canvas, padding, totalTop, width - padding, totalTop + totalHeight, 8f, linePaint)
        }
    }

    private fun drawFooter(
        receipt: JSObject,
        y: Ref.FloatRef,
        canvas: Canvas,
        padding: Float,
        contentWidth: Int,
        cssToDotScale: Float,
        receiptFontScale: Float
    ) {
        // An absent footerNote reads as empty and draws nothing.
        val footerNote = receipt.optString("footerNote")
        if (footerNote.isNotBlank()) {
            y.element += 4f
            y.element += drawTextBlock(
                canvas, footerNote, padding, y.element, contentWidth,
                receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER
            )
        }
        y.element += 5f
        y.element += drawTextBlock(
            canvas, "By printapp.example - 000-000-0000", padding, y.element, contentWidth,
            receiptTextSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.CENTER
        )
    }
}
