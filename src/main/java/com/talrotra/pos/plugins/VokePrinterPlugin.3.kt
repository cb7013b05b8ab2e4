package com.talrotra.pos.plugins

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

@CapacitorPlugin(
    name = "VokePrinter",
    permissions = [
        Permission(alias = "bluetoothConnect", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "bluetoothScan", strings = [Manifest.permission.BLUETOOTH_SCAN]),
    ],
)
/**
 * This Capacitor plugin is exposed to the web layer as "VokePrinter". It declares the Bluetooth
 * connect and scan permissions under the aliases used when requesting them.
 */
class VokePrinterPlugin : Plugin() {

    // Renders a structured receipt into a bitmap using the selected template and trims its bottom whitespace.
    private fun renderStructuredReceiptBitmap(receipt: JSObject, paperSize: String, profile: JSObject): Bitmap {
        // A test receipt returns a separate render and ignores the template and sale data.
        if (receipt.optBoolean("testReceipt", false)) {
            return renderPrinterTestBitmap(receipt, paperSize, profile)
        }
        val paperWidth = paperWidthDots(paperSize, profile, receipt)
        val rawTemplate = receipt.optString("template").lowercase(Locale.US)
        // Blank selects "classic". Any other unrecognised name also reaches the final else branch
        // and renders the classic layout.
        val template = rawTemplate.ifBlank { "classic" }
        val compact = template == "compact"
        val boldTemplate = template == "bold_thermal"
        val whiteTicket = template == "white_ticket"
        val ledger = template == "ledger"
        // Paper up to 512 dots wide is treated as small and gets the tighter padding and row
        // estimates.
        val smallPaper = paperWidth <= 512
        val padding = when {
            compact -> if (smallPaper) 8f else 10f
            ledger -> if (smallPaper) 10f else 12f
            boldTemplate -> if (smallPaper) 10f else 13f
            else -> if (smallPaper) 9f else 12f
        }
        // The content width is the paper width minus padding on both sides, truncated. For
        // example, 384 − 2 × 9 = 366.
        val contentWidth = (paperWidth - padding * 2).toInt()
        val sale = receipt.optJSONObject("sale") ?: JSObject()
        val items = sale.optJSONArray("items")
        val rowEstimate = when {
            compact -> if (smallPaper) 44 else 50
            ledger -> if (smallPaper) 48 else 56
            boldTemplate -> if (smallPaper) 72 else 84
            else -> if (smallPaper) 70 else 82
        }
        // The canvas height is only a guess made before drawing: 620 plus a per-template height
        // for each item, clamped to 760–30000. For example, 10 items on small paper with the
        // classic layout gives 620 + 10 × 70 = 1320. Anything drawn below the allocated height is
        // clipped.
        val estimatedHeight = 620 + ((items?.length() ?: 0) * rowEstimate)
        val height = min(30000, max(760, estimatedHeight))
        // At 4 bytes per pixel, a 576 × 30000 canvas takes about 69 MB, which is why the height is
        // capped.
        val bitmap = Bitmap.createBitmap(paperWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A new ARGB bitmap starts transparent; painting it white makes every undrawn area white.
        canvas.drawColor(Color.WHITE)
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = if (boldTemplate) 2.8f else 1.8f
            style = Paint.Style.STROKE
        }
        // This copies color and stroke style from linePaint, then overrides the width and adds
        // 8-on/6-off dashes.
        val dashedLine = Paint(linePaint).apply {
            strokeWidth = 1.5f
            pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
        }
        val thinStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = 1.4f
            style = Paint.Style.STROKE
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.FILL }
        // This is one shared vertical cursor, passed by reference so the draw helpers can advance
        // it. Call order is therefore top-to-bottom order on paper, and reordering calls moves
        // sections.
        val y = Ref.FloatRef()
        y.element = padding
        // The fallback order is businessName, then branchName as given, then "VokePOS".
        val businessName = receipt.optString("businessName").ifBlank { receipt.optString("branchName").ifBlank { "VokePOS" } }
        val branchName = receipt.optString("branchName").trim()
        val headerText = receipt.optString("receiptHeader")
        // The "-" default applies only when the key is absent from the sale.
        val invoiceNumber = receipt.optString("invoiceNumber").ifBlank { sale.optString("localInvoiceNumber", "-") }
        val createdAt = receipt.optString("createdAt").ifBlank { sale.optString("createdAt") }
        val cashier = receipt.optString("cashierName")
        val paymentMethod = sale.optString("paymentMethod").ifBlank { "CASH" }
        val customerName = sale.optString("customerName").trim()
        val customerPhone = sale.optString("customerPhone").trim()
        val isDelivery = sale.optBoolean("isDelivery", false)
        val deliveryAddress = sale.optString("deliveryAddress").trim()
        val logo = decodeBitmapDataUrl(receipt.optString("businessLogo"))
        // Any paper size containing "58" uses the narrow source width; every other value uses the
        // wide one.
        val sourceCssWidth = if (paperSize.lowercase(Locale.US).contains("58")) 196.53543f else 279.68506f
        // The dot scale is clamped to 1.45–2.15. For example, 384 / 196.53543 ≈ 1.95 and 576 /
        // 279.68506 ≈ 2.06, both inside the range.
        val cssToDotScale = (paperWidth / sourceCssWidth).coerceIn(1.45f, 2.15f)
        // Zero, negative and NaN scales fall back to 1. Others are clamped to 0.75–1.60, so 2.0
        // prints as 1.6.
        val receiptFontScale = safeDouble(receipt.opt("receiptFontScale")).takeIf { it > 0 }?.coerceIn(0.75, 1.60)?.toFloat() ?: 1f

        if (compact) {
            drawBrand(y, padding, contentWidth.toInt(), logo, cssToDotScale, canvas, this, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke, true)
            y.element += 5f
            y.element += line(contentWidth, this, canvas, padding, y, "Invoice Reference", invoiceNumber, textSize(cssToDotScale, receiptFontScale, 9f))
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding, y.element, contentWidth, textSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            y.element += 6f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, this, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            // The top is taken before the info lines so the dashed box below encloses exactly that
            // section.
            val infoTop = y.element
            y.element += 6f
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, this, canvas, padding, sale, textSize(cssToDotScale, receiptFontScale, 9f))
            y.element += 5f
            drawHeaderBox(thinStroke, canvas, padding, infoTop, paperWidth - padding, y.element, 8f, dashedLine)
            y.element += 5f
            // Only the compact and classic layouts print "No items" for a missing or empty list.
            // The other layouts print nothing there.
            if (items == null || items.length() == 0) {
                y.element += drawTextBlock(canvas, "No items", padding, y.element, contentWidth, textSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            } else {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    // A "total" present on the item wins as-is. Only when it is absent is it
                    // computed as quantity × unitPrice − discount, e.g. 3 × 2.50 − 1 = 6.50.
                    val total = item.opt("total") ?: (safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice")) - safeDouble(item.opt("discount")))
                    y.element += drawTextBlock(canvas, itemName(item, i), padding, y.element, contentWidth, textSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.LEFT)
                    y.element += drawTextBlock(canvas, "${numberString(item.opt("quantity"), 0.0)} x ${money(item.opt("unitPrice"))} = ${money(total)}", padding, y.element, contentWidth, textSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.LEFT)
                    val discount = safeDouble(item.opt("discount"))
                    if (discount > 0) {
                        y.element += drawTextBlock(canvas, "Discount -${money(discount)}", padding, y.element, contentWidth, textSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.LEFT)
                    }
                    y.element += 4f
                    drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
                    y.element += 5f
                }
            }
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, this, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke)
            drawFooter(receipt, y, this, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
        } else if (whiteTicket) {
            // The top is captured before anything is drawn, so the outer box can wrap the whole
            // receipt. The box is drawn last because its bottom is wherever the footer ends.
            val boxTop = y.element
            y.element += 7f
            drawBrand(y, padding, contentWidth.toInt(), logo, cssToDotScale, canvas, this, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke)
            y.element += 7f
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding + 7f, y.element, contentWidth - 14, textSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            y.element += 7f
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 7f
            y.element += drawTextBlock(canvas, "Invoice Reference", padding + 7f, y.element, contentWidth - 14, textSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            // The box top sits 4 below the label, and the number is drawn 8 further down, giving
            // equal margins inside the invoice box.
            val invoiceBoxTop = y.element + 4f
            y.element += 12f
            y.element += drawTextBlock(canvas, invoiceNumber, padding + 12f, y.element, contentWidth - 24, textSize(cssToDotScale, receiptFontScale, 15f), true, TextAlign.CENTER)
            y.element += 10f
            drawHeaderBox(thinStroke, canvas, padding + 7f, invoiceBoxTop, paperWidth - padding - 7f, y.element, 8f, dashedLine)
            y.element += 7f
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 7f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, this, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, this, canvas, padding, sale, textSize(cssToDotScale, receiptFontScale, 10f))
            y.element += 5f
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 7f
            items?.let {
                for (i in 0 until it.length()) {
                    val item = it.optJSONObject(i) ?: continue
                    val total = item.opt("total") ?: (safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice")) - safeDouble(item.opt("discount")))
                    y.element += drawTextBlock(canvas, itemName(item, i), padding + 7f, y.element, contentWidth - 14, textSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.LEFT)
                    y.element += drawTextBlock(canvas, "${numberString(item.opt("quantity"), 0.0)} x ${money(item.opt("unitPrice"))} = ${money(total)}", padding + 7f, y.element, contentWidth - 14, textSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.LEFT)
                    y.element += 4f
                    drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
                    y.element += 5f
                }
            }
            // Only the white ticket passes an explicit summary label and the extra flag.
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, this, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke, "Total", true)
            drawFooter(receipt, y, this, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
            y.element += 7f
            // The outer box uses the solid line paint, while the invoice box inside uses dashes.
            drawHeaderBox(thinStroke, canvas, padding, boxTop, paperWidth - padding, y.element, 6f, linePaint)
        } else if (ledger) {
            val boxTop = y.element
            y.element += 7f
            drawBrand(y, padding, contentWidth.toInt(), logo, cssToDotScale, canvas, this, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke)
            y.element += 5f
            y.element += drawTextBlock(canvas, "Invoice Reference: $invoiceNumber", padding + 7f, y.element, contentWidth - 14, textSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding + 7f, y.element, contentWidth - 14, textSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            y.element += 5f
            canvas.drawLine(padding, y.element, paperWidth - padding, y.element, linePaint)
            y.element += 6f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, this, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, this, canvas, padding, sale, textSize(cssToDotScale, receiptFontScale, 9.5f))
            y.element += 6f
            val tableLeft = padding + 4f
            val tableWidth = contentWidth - 8f
            // The fixed shares are qty 15%, price 22% and total 24%, leaving 39% for the item
            // name. With a 358-dot table that gives about 54 / 79 / 86 / 140 dots.
            val qtyWidth = tableWidth * 0.15f
            val priceWidth = tableWidth * 0.22f
            val totalWidth = tableWidth * 0.24f
            val itemWidth = tableWidth - qtyWidth - priceWidth - totalWidth
            val headerTop = y.element
            val headerBottom = y.element + textSize(cssToDotScale, receiptFontScale, 22f)
            canvas.drawRect(tableLeft, headerTop, tableLeft + tableWidth, headerBottom, thinStroke)
            canvas.drawLine(tableLeft + itemWidth, headerTop, tableLeft + itemWidth, headerBottom, thinStroke)
            canvas.drawLine(tableLeft + itemWidth + qtyWidth, headerTop, tableLeft + itemWidth + qtyWidth, headerBottom, thinStroke)
            canvas.drawLine(tableLeft + itemWidth + qtyWidth + priceWidth, headerTop, tableLeft + itemWidth + qtyWidth + priceWidth, headerBottom, thinStroke)
            drawTextBlock(canvas, "Item", tableLeft + 3f, y.element + 4f, itemWidth.toInt() - 6, textSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.LEFT)
            drawTextBlock(canvas, "Qty", tableLeft + itemWidth + 2f, y.element + 4f, qtyWidth.toInt() - 4, textSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.CENTER)
            drawTextBlock(canvas, "Price", tableLeft + itemWidth + qtyWidth + 2f, y.element + 4f, priceWidth.toInt() - 4, textSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.RIGHT)
            drawTextBlock(canvas, "Total", tableLeft + itemWidth + qtyWidth + priceWidth + 2f, y.element + 4f, totalWidth.toInt() - 4, textSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.RIGHT)
            // The header row is a fixed scaled height; the heights returned by its four cells are
            // ignored.
            y.element = headerBottom
            items?.let {
                for (i in 0 until it.length()) {
                    val item = it.optJSONObject(i) ?: continue
                    val rowTop = y.element
                    // Only the name is measured, so the row height is the wrapped name height or
                    // the scaled 18 minimum, whichever is larger, plus 8. Wrapped qty, price or
                    // total text is not measured and can cross the row border.
                    val nameHeight = drawTextBlock(canvas, itemName(item, i), tableLeft + 3f, y.element + 4f, itemWidth.toInt() - 6, textSize(cssToDotScale, receiptFontScale, 8.5f), true, TextAlign.LEFT)
                    val rowHeight = max(nameHeight, textSize(cssToDotScale, receiptFontScale, 18f)) + 8f
                    val rowBottom = rowTop + rowHeight
                    canvas.drawRect(tableLeft, rowTop, tableLeft + tableWidth, rowBottom, thinStroke)
                    canvas.drawLine(tableLeft + itemWidth, rowTop, tableLeft + itemWidth, rowBottom, thinStroke)
                    canvas.drawLine(tableLeft + itemWidth + qtyWidth, rowTop, tableLeft + itemWidth + qtyWidth, rowBottom, thinStroke)
                    canvas.drawLine(tableLeft + itemWidth + qtyWidth + priceWidth, rowTop, tableLeft + itemWidth + qtyWidth + priceWidth, rowBottom, thinStroke)
                    drawTextBlock(canvas, numberString(item.opt("quantity"), 0.0), tableLeft + itemWidth + 2f, rowTop + 4f, qtyWidth.toInt() - 4, textSize(cssToDotScale, receiptFontScale, 8.5f), true, TextAlign.CENTER)
                    drawTextBlock(canvas, money(item.opt("unitPrice")), tableLeft + itemWidth + qtyWidth + 2f, rowTop + 4f, priceWidth.toInt() - 4, textSize(cssToDotScale, receiptFontScale, 8.5f), true, TextAlign.RIGHT)
                    // This column prints the item's "total" as given, with no computed value when
                    // it is absent.
                    drawTextBlock(canvas, money(item.opt("total")), tableLeft + itemWidth + qtyWidth + priceWidth + 2f, rowTop + 4f, totalWidth.toInt() - 4, textSize(cssToDotScale, receiptFontScale, 8.5f), true, TextAlign.RIGHT)
                    // Each row starts exactly at the previous bottom, so adjacent rows share one
                    // border line.
                    y.element = rowBottom
                }
            }
            y.element += 6f
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, this, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke)
            drawFooter(receipt, y, this, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
            y.element += 7f
            drawHeaderBox(thinStroke, canvas, padding, boxTop, paperWidth - padding, y.element, 6f, linePaint)
        } else if (boldTemplate) {
            drawBrand(y, padding, contentWidth.toInt(), logo, cssToDotScale, canvas, this, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke)
            y.element += 7f
            canvas.drawLine(padding, y.element, paperWidth - padding, y.element, linePaint)
            y.element += 8f
            y.element += drawTextBlock(canvas, "Invoice Reference", padding, y.element, contentWidth, textSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            y.element += drawTextBlock(canvas, invoiceNumber, padding, y.element, contentWidth, textSize(cssToDotScale, receiptFontScale, 15f), true, TextAlign.CENTER)
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding, y.element, contentWidth, textSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            y.element += 7f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, this, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 8f
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, this, canvas, padding, sale, textSize(cssToDotScale, receiptFontScale, 10f))
            y.element += 6f
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 7f
            items?.let {
                for (i in 0 until it.length()) {
                    val item = it.optJSONObject(i) ?: continue
                    y.element += drawTextBlock(canvas, itemName(item, i), padding, y.element, contentWidth, textSize(cssToDotScale, receiptFontScale, 13f), true, TextAlign.LEFT)
                    y.element += line(contentWidth, this, canvas, padding, y, "${numberString(item.opt("quantity"), 0.0)} x ${money(item.opt("unitPrice"))}", money(item.opt("total")), textSize(cssToDotScale, receiptFontScale, 10f))
                    val discount = safeDouble(item.opt("discount"))
                    if (discount > 0) y.element += line(contentWidth, this, canvas, padding, y, "Discount", "-${money(discount)}", textSize(cssToDotScale, receiptFontScale, 10f))
                    y.element += 6f
                    drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
                    y.element += 6f
                }
            }
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, this, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke)
            drawFooter(receipt, y, this, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
        } else {
            val boxTop = y.element
            y.element += 8f
            drawBrand(y, padding, contentWidth.toInt(), logo, cssToDotScale, canvas, this, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke)
            y.element += 7f
            canvas.drawLine(padding, y.element, paperWidth - padding, y.element, dashedLine)
            y.element += 8f
            y.element += drawTextBlock(canvas, "Invoice Reference: $invoiceNumber", padding + 8f, y.element, contentWidth - 16, textSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding + 8f, y.element, contentWidth - 16, textSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            y.element += 8f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, this, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, this, canvas, padding, sale, textSize(cssToDotScale, receiptFontScale, 10f))
            y.element += 6f
            if (items == null || items.length() == 0) {
                y.element += drawTextBlock(canvas, "No items", padding + 8f, y.element, contentWidth - 16, textSize(cssToDotScale, receiptFontScale, 11f), true, TextAlign.CENTER)
            } else {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    // The row top is kept so the rounded box can be drawn around the item once its
                    // height is known.
                    val rowTop = y.element
                    y.element += 6f
                    val total = item.opt("total") ?: (safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice")) - safeDouble(item.opt("discount")))
                    // The name column takes 66% of the content width. The amount column starts 4
                    // dots after it and ends 6 dots short of the right edge. For example, with
                    // content 366, left is 241 and right is 107.
                    val leftWidth = (contentWidth * 0.66f).toInt()
                    val rightWidth = contentWidth - leftWidth - 18
                    val leftHeight = drawTextBlock(canvas, itemName(item, i), padding + 8f, y.element, leftWidth, textSize(cssToDotScale, receiptFontScale, 10.5f), true, TextAlign.LEFT)
                    val rightHeight = drawTextBlock(canvas, money(total), padding + 12f + leftWidth, y.element, rightWidth, textSize(cssToDotScale, receiptFontScale, 10.5f), true, TextAlign.RIGHT)
                    // Either column can wrap, so the cursor advances by the taller of the two.
                    y.element += max(leftHeight, rightHeight)
                    y.element += drawTextBlock(canvas, "${numberString(item.opt("quantity"), 0.0)} x ${money(item.opt("unitPrice"))} = ${money(total)}", padding + 8f, y.element, contentWidth - 16, textSize(cssToDotScale, receiptFontScale, 9.5f), true, TextAlign.LEFT)
                    val discount = safeDouble(item.opt("discount"))
                    if (discount > 0) y.element += drawTextBlock(canvas, "Discount: -${money(discount)}", padding + 8f, y.element, contentWidth - 16, textSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.LEFT)
                    y.element += 6f
                    // The per-item box is inset 2 dots from the padding so it sits inside the
                    // outer receipt box.
                    drawHeaderBox(thinStroke, canvas, padding + 2f, rowTop, paperWidth - padding - 2f, y.element, 8f, linePaint)
                    y.element += 6f
                }
            }
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, this, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke)
            drawFooter(receipt, y, this, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
            y.element += 8f
            drawHeaderBox(thinStroke, canvas, padding, boxTop, paperWidth - padding, y.element, 9f, linePaint)
        }

        // Bottom padding is added so the crop keeps the same margin as the top.
        y.element += padding
        // The final height is at least 1 and never more than the allocated height. A receipt that
        // ran past the estimate is cut at the bitmap bottom rather than grown.
        val finalHeight = min(bitmap.height, max(1, ceil(y.element).toInt()))
        val out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, finalHeight)
        // The oversized working bitmap is recycled once the cropped one exists, releasing its
        // memory.
        bitmap.recycle()
        return trimBottomWhitespace(out)
    }

    /**
     * This alignment enum is private to this class and is passed to drawTextBlock.
     */
    private enum class TextAlign { LEFT, CENTER, RIGHT }
}
