/*
 * Stand-in for the AutoReplyPrint printer SDK, a native library that no registry serves: a small
 * working replacement written from the plugin's calls. Each open port is a real stream (a TCP
 * socket, a serial or USB printer device node, an Android Bluetooth socket) and each command
 * writes standard ESC/POS bytes to it. Bluetooth BLE is not rebuilt: GATT printing would outgrow
 * every caller, so the device's RFCOMM socket stands in for the BLE link.
 *
 * Argument values: barcodeType is the m of GS k (65 UPC-A .. 73 CODE128), ECCLevel 1..4 is
 * L, M, Q, H, binaryzation_method 0 is a threshold and any other value error diffusion,
 * compression_method is not used (GS v 0 sends the image as it is).
 */
package com.caysn.autoreplyprint

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

object AutoReplyPrint {
    val INSTANCE get() = this

    private const val ESC = 0x1B
    private const val GS = 0x1D
    private const val FS = 0x1C
    private const val DLE = 0x10
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private class Port(val input: InputStream, val output: OutputStream, val link: Closeable)

    private val ports = HashMap<Pointer, Port>()
    private var lastHandle = 0L

    /** Registers the port that [connect] opens; null when it fails. */
    private fun open(autoreplymode: Int, connect: () -> Port): Pointer? {
        val port = try {
            connect()
        } catch (e: Exception) {
            return null
        }
        val handle = Pointer(++lastHandle)
        ports[handle] = port
        if (autoreplymode == 1) {
            send(handle, GS, 'a', 0xFF)
        }
        return handle
    }

    private fun openFile(name: String): Port {
        val input = FileInputStream(name)
        val output = FileOutputStream(name)
        return Port(input, output, Closeable { input.close(); output.close() })
    }

    object CP_Port_EnumUsb_Helper {
        /** The printer nodes (lp*) of /dev/usb, or of the folder that autoreplyprint.usb.dir names; null when it can't be read. */
        fun EnumUsb(): List<String>? {
            val files = File(System.getProperty("autoreplyprint.usb.dir", "/dev/usb")).listFiles() ?: return null
            return files.filter { it.name.startsWith("lp") }.map { it.path }.sorted()
        }
    }

    fun CP_Port_OpenUsb(name: String?, autoreplymode: Int): Pointer? {
        val listed = CP_Port_EnumUsb_Helper.EnumUsb() ?: emptyList()
        val path = name ?: listed.firstOrNull()
        if (path == null || path !in listed) {
            return null
        }
        return open(autoreplymode) { openFile(path) }
    }

    fun CP_Port_OpenCom(name: String, baudrate: Int, databits: Int, parity: Int, stopbits: Int, flowcontrol: Int, autoreplymode: Int): Pointer? {
        // The serial settings are ignored here and the node is opened as a plain file, whereas the
        // SDK's serial open applies baudrate, databits, parity, stopbits and flowcontrol to the
        // line.
        return open(autoreplymode) { openFile(name) }
    }

    fun CP_Port_OpenTcp(localIp: String?, ip: String, port: Short, timeout: Int, autoreplymode: Int): Pointer? {
        return open(autoreplymode) {
            val socket = Socket()
            try {
                if (!localIp.isNullOrEmpty()) {
                    socket.bind(InetSocketAddress(localIp, 0))
                }
                socket.connect(InetSocketAddress(ip, port.toInt() and 0xFFFF), timeout)
            } catch (e: Exception) {
                socket.close()
                throw e
            }
            Port(socket.getInputStream(), socket.getOutputStream(), socket)
        }
    }

    fun CP_Port_OpenBtSpp(address: String, autoreplymode: Int): Pointer? {
        return open(autoreplymode) {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()
            Port(socket.inputStream, socket.outputStream, socket)
        }
    }

    fun CP_Port_OpenBtBle(address: String, autoreplymode: Int): Pointer? {
        return CP_Port_OpenBtSpp(address, autoreplymode)
    }

    fun CP_Port_Close(h: Pointer): Boolean {
        val port = ports.remove(h) ?: return false
        return try {
            port.link.close()
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Writes the parts (bytes, chars, byte arrays, text as UTF-8) to the port of [h]. */
    private fun send(h: Pointer, vararg parts: Any): Boolean {
        val port = ports[h] ?: return false
        val bytes = ByteArrayOutputStream()
        for (part in parts) {
            when (part) {
                is Int -> bytes.write(part)
                is Char -> bytes.write(part.code)
                is ByteArray -> bytes.write(part)
                is String -> bytes.write(part.toByteArray(Charsets.UTF_8))
            }
        }
        return try {
            port.output.write(bytes.toByteArray())
            port.output.flush()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun CP_Pos_ResetPrinter(h: Pointer) = send(h, ESC, '@')
    fun CP_Printer_ClearPrinterBuffer(h: Pointer) = send(h, DLE, 0x14, 8, 1, 3, 20, 1, 6, 2, 8)
    fun CP_Pos_SetMultiByteMode(h: Pointer) = send(h, FS, '&')
    fun CP_Pos_SetMultiByteEncoding(h: Pointer, encoding: Int) = send(h, FS, 'C', encoding)
    fun CP_Pos_PrintText(h: Pointer, str: String) = send(h, str)
    fun CP_Pos_PrintTextInUTF8(h: Pointer, str: WString) = send(h, str.toString())
    fun CP_Pos_SetAlignment(h: Pointer, align: Int) = send(h, ESC, 'a', align)
    fun CP_Pos_SetHorizontalAbsolutePrintPosition(h: Pointer, position: Int) = send(h, ESC, '$', position and 0xFF, position shr 8 and 0xFF)
    fun CP_Pos_SetTextUnderline(h: Pointer, underLine: Int) = send(h, ESC, '-', underLine)
    fun CP_Pos_SetTextScale(h: Pointer, widthScale: Int, heightScale: Int) = send(h, GS, '!', (widthScale and 7 shl 4) or (heightScale and 7))
    fun CP_Pos_SetTextBold(h: Pointer, bold: Int) = send(h, ESC, 'E', bold)
    fun CP_Pos_SetBarcodeHeight(h: Pointer, height: Int) = send(h, GS, 'h', height)
    fun CP_Pos_SetBarcodeUnitWidth(h: Pointer, width: Int) = send(h, GS, 'w', width)
    fun CP_Pos_SetBarcodeReadableTextPosition(h: Pointer, position: Int) = send(h, GS, 'H', position)
    fun CP_Pos_PrintBarcode(h: Pointer, barcodeType: Int, str: String) = send(h, GS, 'k', barcodeType, str.toByteArray().size, str)
    fun CP_Pos_FeedLine(h: Pointer, numLines: Int) = send(h, ESC, 'd', numLines)
    fun CP_Pos_FeedAndHalfCutPaper(h: Pointer) = send(h, GS, 'V', 66, 0)
    fun CP_Pos_FullCutPaper(h: Pointer) = send(h, GS, 'V', 0)
    fun CP_Pos_KickOutDrawer(h: Pointer, drawerIndex: Int, highLevelTime: Int, lowLevelTime: Int) = send(h, ESC, 'p', drawerIndex, highLevelTime / 2, lowLevelTime / 2)
    fun CP_Pos_Beep(h: Pointer, beepCount: Int, beepMs: Int) = send(h, ESC, 'B', beepCount, beepMs / 100)

    /** Asks for the printer status (DLE EOT 1): true when it answers in time with no error bit. */
    fun CP_Pos_QueryPrintResult(h: Pointer, timeout: Int): Boolean {
        val input = ports[h]?.input ?: return false
        try {
            input.skip(input.available().toLong())
            if (!send(h, DLE, 4, 1)) {
                return false
            }
            val deadline = System.currentTimeMillis() + timeout
            while (input.available() == 0) {
                if (System.currentTimeMillis() >= deadline) {
                    return false
                }
                Thread.sleep(10)
            }
            val status = input.read()
            return (status and 0x93) == 0x12 && (status and 0x68) == 0
        } catch (e: Exception) {
            return false
        }
    }

    /** Sends a width x height image as GS v 0, with the dots for which [black] is true set. */
    private fun sendRaster(h: Pointer, width: Int, height: Int, black: (Int, Int) -> Boolean): Boolean {
        val rowBytes = (width + 7) / 8
        val dots = ByteArray(rowBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (black(x, y)) {
                    val i = y * rowBytes + x / 8
                    dots[i] = (dots[i].toInt() or (0x80 ushr (x % 8))).toByte()
                }
            }
        }
        return send(h, GS, 'v', '0', 0, rowBytes and 0xFF, rowBytes shr 8, height and 0xFF, height shr 8, dots)
    }

    fun CP_Pos_PrintHorizontalLine(h: Pointer, startPosition: Int, endPosition: Int): Boolean {
        return sendRaster(h, endPosition, 1) { x, _ -> x >= startPosition }
    }

    fun CP_Pos_PrintMultipleHorizontalLinesAtOneRow(h: Pointer, lineCount: Int, lineStartPosition: IntArray, lineEndPosition: IntArray): Boolean {
        if (lineCount > lineStartPosition.size || lineCount > lineEndPosition.size) {
            return false
        }
        val width = (0 until lineCount).maxOfOrNull { lineEndPosition[it] } ?: 0
        return sendRaster(h, width, 1) { x, _ ->
            (0 until lineCount).any { x >= lineStartPosition[it] && x < lineEndPosition[it] }
        }
    }

    object CP_Pos_PrintRasterImageFromData_Helper {
        fun PrintRasterImageFromBitmap(h: Pointer, dstw: Int, dsth: Int, bitmap: Bitmap, binaryzation_method: Int, compression_method: Int): Boolean {
            val pixels = IntArray(dstw * dsth)
            bitmap.getPixels(pixels, 0, dstw, 0, 0, dstw, dsth)
            // grey level 0 (black) .. 255 (white); a transparent pixel is paper
            val grey = IntArray(pixels.size) {
                val c = pixels[it]
                if (c ushr 24 < 128) 255 else ((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
            }
            val black = BooleanArray(grey.size)
            for (i in grey.indices) {
                black[i] = grey[i] < 128
                if (binaryzation_method != 0) {
                    // Floyd-Steinberg: the rest of this dot's error goes on to its neighbours
                    val error = grey[i] - if (black[i]) 0 else 255
                    val x = i % dstw
                    if (x + 1 < dstw) grey[i + 1] += error * 7 / 16
                    if (i + dstw < grey.size) {
                        if (x > 0) grey[i + dstw - 1] += error * 3 / 16
                        grey[i + dstw] += error * 5 / 16
                        if (x + 1 < dstw) grey[i + dstw + 1] += error / 16
                    }
                }
            }
            return sendRaster(h, dstw, dsth) { x, y -> black[y * dstw + x] }
        }
    }

    fun CP_Pos_PrintQRCodeUseImageCmd(h: Pointer, str: String, version: Int, qrCodeUnitWidth: Int, ECCLevel: Int, compression_method: Int): Boolean {
        val matrix = try {
            val level = ErrorCorrectionLevel.values()[ECCLevel - 1]
            val hints = if (version > 0) mapOf(EncodeHintType.QR_VERSION to version) else emptyMap()
            Encoder.encode(str, level, hints).matrix
        } catch (e: Exception) {
            return false
        }
        val unit = qrCodeUnitWidth.coerceAtLeast(1)
        return sendRaster(h, matrix.width * unit, matrix.height * unit) { x, y -> matrix.get(x / unit, y / unit).toInt() == 1 }
    }

    /** Page mode: motion units, then the print area. */
    fun CP_Page_SelectPageModeEx(h: Pointer, horizontalMovementUnit: Int, verticalMovementUnit: Int, x: Int, y: Int, width: Int, height: Int): Boolean {
        return send(h, GS, 'P', horizontalMovementUnit, verticalMovementUnit, ESC, 'L',
            ESC, 'W', x and 0xFF, x shr 8, y and 0xFF, y shr 8, width and 0xFF, width shr 8, height and 0xFF, height shr 8)
    }

    private fun pagePosition(x: Int, y: Int) = byteArrayOf(ESC.toByte(), '$'.code.toByte(), x.toByte(), (x shr 8).toByte(),
        GS.toByte(), '$'.code.toByte(), y.toByte(), (y shr 8).toByte())

    /** GS ( k has no version: the printer takes the smallest one that holds the text. */
    fun CP_Page_DrawQRCode(h: Pointer, x: Int, y: Int, version: Int, ECCLevel: Int, str: String): Boolean {
        val data = str.toByteArray()
        return send(h, pagePosition(x, y),
            GS, '(', 'k', 3, 0, '1', 'E', 47 + ECCLevel,
            GS, '(', 'k', (data.size + 3) and 0xFF, (data.size + 3) shr 8, '1', 'P', '0', data,
            GS, '(', 'k', 3, 0, '1', 'Q', '0')
    }

    fun CP_Page_DrawBarcode(h: Pointer, x: Int, y: Int, barcodeType: Int, str: String): Boolean {
        return send(h, pagePosition(x, y), GS, 'k', barcodeType, str.toByteArray().size, str)
    }

    /** style bit 0 is bold. */
    fun CP_Label_DrawText(h: Pointer, x: Int, y: Int, font: Int, style: Int, str: String): Boolean {
        return send(h, pagePosition(x, y), ESC, 'M', font, ESC, 'E', style and 1, str)
    }
}
