/*
 * Stand-in for the printer (a device): it listens on a loopback TCP port, shows each ESC/POS
 * command that it receives in hex with its meaning, text as text and raster images as dots, and
 * answers each status request (DLE EOT) with "online, no error". Start: see README.
 */
package printer

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

private const val ONLINE_NO_ERROR = 0x12

/** The commands that take a fixed number of bytes after their two first bytes, with their names. */
private val COMMANDS = mapOf(
    "1B40" to (0 to "reset"), "1B61" to (1 to "alignment"), "1B24" to (2 to "horizontal position"),
    "1B2D" to (1 to "underline"), "1B45" to (1 to "bold"), "1B64" to (1 to "feed lines"),
    "1B70" to (3 to "open cash drawer"), "1B42" to (2 to "beep"), "1B4C" to (0 to "page mode"),
    "1B57" to (8 to "page area"), "1B4D" to (1 to "font"), "1D21" to (1 to "text scale"),
    "1D68" to (1 to "barcode height"), "1D77" to (1 to "barcode unit width"),
    "1D48" to (1 to "barcode text position"), "1D24" to (2 to "vertical position"),
    "1D50" to (2 to "motion units"), "1D61" to (1 to "automatic status back"),
    "1C26" to (0 to "multi-byte mode"), "1C43" to (1 to "multi-byte encoding"),
    "1014" to (8 to "clear buffer"),
)

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 9100
    ServerSocket(port, 1, InetAddress.getLoopbackAddress()).use { server ->
        println("printer stand-in listening on ${server.inetAddress.hostAddress}:$port")
        while (true) {
            server.accept().use { serve(it) }
        }
    }
}

private fun serve(socket: Socket) {
    println("connected: ${socket.remoteSocketAddress}")
    val input = BufferedInputStream(socket.getInputStream())
    val text = ByteArrayOutputStream()
    try {
        while (true) {
            val b = input.read()
            if (b < 0) break
            if (b >= 0x20 || b == '\r'.code) {
                text.write(b)
                continue
            }
            if (text.size() > 0 || b == '\n'.code) {
                println("text: ${text.toString(Charsets.UTF_8)}")
                text.reset()
            }
            if (b == '\n'.code) continue
            val command = byteArrayOf(b.toByte(), take(input, 1)[0])
            val key = hex(command).replace(" ", "")
            val fixed = COMMANDS[key]
            when {
                // Automatic status back (GS a) is only printed here and no status follows it,
                // whereas an ESC/POS printer with it enabled sends status blocks on its own.
                fixed != null -> show(command + take(input, fixed.first), fixed.second)
                key == "1004" -> {
                    show(command + take(input, 1), "status request")
                    socket.getOutputStream().write(ONLINE_NO_ERROR)
                    println("  answered ${hex(byteArrayOf(ONLINE_NO_ERROR.toByte()))} (online, no error)")
                }
                key == "1D56" -> {
                    val mode = take(input, 1)
                    val cut = if (mode[0] >= 65) mode + take(input, 1) else mode
                    show(command + cut, if (mode[0].toInt() in listOf(1, 49, 66)) "partial cut" else "full cut")
                }
                key == "1D6B" -> {
                    val head = take(input, 2)
                    val data = take(input, head[1].toInt() and 0xFF)
                    show(command + head, "barcode type ${head[0]}: ${String(data)}")
                }
                key == "1D28" -> {
                    val head = take(input, 3)
                    val data = take(input, (head[1].toInt() and 0xFF) or (head[2].toInt() and 0xFF shl 8))
                    val qr = if (data.size > 3 && data[1] == 'P'.code.toByte()) "QR code data: ${String(data, 3, data.size - 3)}" else "QR code"
                    show(command + head + data, qr)
                }
                key == "1D76" -> raster(command + take(input, 6), input)
                else -> show(command, "unknown")
            }
        }
    } catch (e: EOFException) {
        println("cut off in a command")
    }
    if (text.size() > 0) println("text: ${text.toString(Charsets.UTF_8)}")
    println("disconnected")
}

private fun take(input: InputStream, count: Int): ByteArray {
    val bytes = input.readNBytes(count)
    if (bytes.size < count) throw EOFException()
    return bytes
}

private fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02X".format(it) }

private fun show(command: ByteArray, meaning: String) = println("${hex(command)}  $meaning")

/** GS v 0 m xL xH yL yH: the image's rows, '#' for a black dot; wide images are shown narrowed. */
private fun raster(head: ByteArray, input: InputStream) {
    val rowBytes = (head[4].toInt() and 0xFF) or (head[5].toInt() and 0xFF shl 8)
    val height = (head[6].toInt() and 0xFF) or (head[7].toInt() and 0xFF shl 8)
    val dots = take(input, rowBytes * height)
    show(head, "raster image ${rowBytes * 8} x $height dots")
    val step = ((rowBytes * 8 + 79) / 80).coerceAtLeast(1)
    for (y in 0 until height step step) {
        val row = StringBuilder("  ")
        for (x in 0 until rowBytes * 8 step step) {
            row.append(if ((dots[y * rowBytes + x / 8].toInt() and (0x80 ushr (x % 8))) != 0) '#' else '.')
        }
        println(row)
    }
}
