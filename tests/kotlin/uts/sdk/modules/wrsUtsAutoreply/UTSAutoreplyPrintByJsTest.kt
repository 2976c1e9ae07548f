/*
 * Drives UTSAutoreplyPrintByJs the way a page's script would and checks the exact bytes that each
 * call puts on the wire. Each test opens one port and then compares what arrives with the expected
 * ESC/POS sequence. The port is usually TCP to a loopback ServerSocket, whose accepted socket
 * plays the printer. USB and serial ports are files in a temporary folder, and Bluetooth is a
 * Robolectric socket whose output sink is read. The calls return true on success and false when an
 * open fails. They return null when no port is open or an argument is missing. closePort runs
 * after every test, so the next test starts with no port open and no USB folder property.
 */
package uts.sdk.modules.wrsUtsAutoreply

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Color
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each job called as a page's script calls it, through UTSAutoreplyPrintByJs, with the bytes that reach the printer read back. */
@RunWith(RobolectricTestRunner::class)
class UTSAutoreplyPrintByJsTest {
    private val js = UTSAutoreplyPrintByJs
    /**
     * Port 0 lets the system choose a free port, and the socket listens on loopback only with a
     * backlog of one. The plugin connects here, and openTcp accepts that connection as the printer
     * side.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private lateinit var printer: Socket
    private val folder: File = Files.createTempDirectory("printer").toFile()

    @After
    fun closePort() {
        // The plugin keeps its open port from call to call (failedOpenKeepsOpenPort relies on
        // this), so a port left open here would carry into the next test.
        js.CP_Port_CloseByJs()
        server.close()
        folder.deleteRecursively()
        // Without the property, EnumUsb reads /dev/usb again in later tests.
        System.clearProperty("autoreplyprint.usb.dir")
    }

    /**
     * Values above 127, such as 0xFF, wrap to negative bytes, which is how they compare with the
     * bytes read off the wire.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** Opens the port to the loopback printer; [received] reads what reaches it. */
    private fun openTcp() {
        assertTrue(js.CP_Port_OpenTcpByJs(null, "127.0.0.1", server.localPort, 3000, 0))
        // This accept must come after the open succeeds. The plugin's connection is already queued
        // at that point, so accept returns it at once.
        printer = server.accept()
        // A byte that never arrives makes the read throw after 3 s, so the test fails instead of
        // hanging.
        printer.soTimeout = 3000
    }

    /**
     * readNBytes blocks until count bytes arrive or the stream ends. A shorter array means the
     * plugin closed the socket, and the following comparison then fails.
     */
    private fun received(count: Int): ByteArray = printer.getInputStream().readNBytes(count)

    private fun usbFolder(): File {
        File(folder, "lp0").createNewFile()
        File(folder, "lp1").createNewFile()
        // hiddev0 is not an lp node, so the enumeration leaves it out. After sorting, lp0 comes
        // first, so a null name opens lp0.
        File(folder, "hiddev0").createNewFile()
        System.setProperty("autoreplyprint.usb.dir", folder.path)
        return folder
    }

    private fun bluetoothSink(address: String): java.io.PipedInputStream {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // The test relies on the socket that the plugin opens for the same address and SPP UUID
        // writing into this sink.
        return shadowOf(socket).outputStreamSink
    }

    /** A picture file: the left half of each row black, the right half white. */
    private fun pictureFile(): File {
        val bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // Dots 0 to 7 of each row are black and 8 to 15 white. With threshold binarisation each
        // row packs into 0xFF, 0x00, which gives a raster 2 bytes wide and 2 rows high.
        for (y in 0 until 2) for (x in 0 until 8) bitmap.setPixel(x, y, Color.BLACK)
        val file = File(folder, "picture.png")
        // PNG is lossless, so the pure black and white survive the file.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * The values mix Int, Double and Long, as the numbers of a JS array can.
     */
    private fun numbers(vararg values: Number) = UTSArray<Number>().apply { values.forEach { push(it) } }

    @Test
    fun listsUsbPrinters() {
        val dir = usbFolder()
        @Suppress("UNCHECKED_CAST")
        val usbs = js.EnumUsbByJs()["usbs"] as UTSArray<Array<String>>
        // Each entry is a one-element array holding the path, and only lp0 and lp1 appear, in
        // sorted order.
        assertEquals(listOf("${dir.path}/lp0", "${dir.path}/lp1"), usbs.map { it.single() })
    }

    @Test
    fun opensUsbPrinter() {
        val dir = usbFolder()
        assertTrue(js.CP_Port_OpenUsbByJs(null, 0))
        assertEquals(true, js.CP_Pos_PrintTextByJs("usb"))
        // The file was empty, so after the write it holds exactly the sent text.
        assertEquals("usb", File(dir, "lp0").readText())
    }

    @Test
    fun opensBluetoothSppPrinter() {
        val sink = bluetoothSink("00:11:22:33:AA:BB")
        assertTrue(js.CP_Port_OpenBtSppByJs("00:11:22:33:AA:BB", 0))
        assertEquals(true, js.CP_Pos_PrintTextByJs("spp"))
        assertEquals("spp", String(sink.readNBytes(3)))
    }

    @Test
    fun opensBluetoothBlePrinter() {
        val sink = bluetoothSink("00:11:22:33:AA:BC")
        assertTrue(js.CP_Port_OpenBtBleByJs("00:11:22:33:AA:BC", 1))
        assertEquals(true, js.CP_Pos_PrintTextByJs("ble"))
        // autoreplymode 1 turns on the automatic status back first
        assertArrayEquals(bytes(0x1D, 'a'.code, 0xFF, 'b'.code, 'l'.code, 'e'.code), sink.readNBytes(6))
    }

    @Test
    fun opensTcpPrinter() {
        openTcp()
        assertEquals(true, js.CP_Pos_ResetPrinterByJs())
        assertArrayEquals(bytes(0x1B, '@'.code), received(2))
    }

    @Test
    fun opensComPrinter() {
        val com = File(folder, "ttyS0").apply { createNewFile() }
        assertTrue(js.CP_Port_OpenComByJs(com.path, 115200, 8, 0, 0, 0, 0))
        assertEquals(true, js.CP_Pos_FeedLineByJs(3))
        // The node starts empty, so the 3 bytes read back are exactly ESC d 3.
        assertArrayEquals(bytes(0x1B, 'd'.code, 3), com.readBytes())
    }

    @Test
    fun closesPort() {
        openTcp()
        assertEquals(true, js.CP_Port_CloseByJs())
        // A read of -1 is end of stream, which shows that the close also closed the socket.
        assertEquals(-1, printer.getInputStream().read())
        // Once the port is closed, a command gives null, not false.
        assertNull(js.CP_Pos_FeedLineByJs(1))
    }

    @Test
    fun printsText() {
        openTcp()
        assertEquals(true, js.CP_Pos_PrintTextByJs("Total 9\n"))
        assertEquals(true, js.CP_Pos_PrintTextInUTF8ByJs("价格"))
        // The 14 bytes are "Total 9\n" (8 bytes) plus 价格, which is two 3-byte UTF-8 characters.
        assertEquals("Total 9\n价格", String(received(14)))
    }

    @Test
    fun setsText() {
        openTcp()
        assertEquals(true, js.CP_Pos_SetMultiByteModeByJs())
        assertEquals(true, js.CP_Pos_SetMultiByteEncodingByJs(1))
        assertEquals(true, js.CP_Pos_SetAlignmentByJs(1))
        assertEquals(true, js.CP_Pos_SetHorizontalAbsolutePrintPositionByJs(300))
        assertEquals(true, js.CP_Pos_SetTextUnderlineByJs(2))
        assertEquals(true, js.CP_Pos_SetTextScaleByJs(1, 2))
        assertEquals(true, js.CP_Pos_SetTextBoldByJs(1))
        // Position 300 goes low byte first as 44, 1 (44 + 1 × 256). Scale (1, 2) puts the width in
        // the high nibble and the height in the low one, giving 0x12.
        assertArrayEquals(bytes(0x1C, '&'.code, 0x1C, 'C'.code, 1, 0x1B, 'a'.code, 1, 0x1B, '$'.code, 44, 1,
            0x1B, '-'.code, 2, 0x1D, '!'.code, 0x12, 0x1B, 'E'.code, 1), received(21))
    }

    @Test
    fun printsBarcode() {
        openTcp()
        assertEquals(true, js.CP_Pos_SetBarcodeHeightByJs(60))
        assertEquals(true, js.CP_Pos_SetBarcodeUnitWidthByJs(2))
        assertEquals(true, js.CP_Pos_SetBarcodeReadableTextPositionByJs(2))
        assertEquals(true, js.CP_Pos_PrintBarcodeByJs(73, "{B42"))
        // GS k carries type 73, then the byte length 4, then the data, with no terminator.
        assertArrayEquals(bytes(0x1D, 'h'.code, 60, 0x1D, 'w'.code, 2, 0x1D, 'H'.code, 2,
            0x1D, 'k'.code, 73, 4, '{'.code, 'B'.code, '4'.code, '2'.code), received(17))
    }

    @Test
    fun printsQrCodeAsImage() {
        openTcp()
        // version 1 is 21 x 21 modules, 2 dots each: 42 dots, 6 bytes a row
        assertEquals(true, js.CP_Pos_PrintQRCodeUseImageCmdByJs("hello", 1, 2, 2, 0))
        assertArrayEquals(bytes(0x1D, 'v'.code, '0'.code, 0, 6, 0, 42, 0), received(8))
        // The header is followed by 6 × 42 = 252 dot bytes. The 14 black dots fill byte 0 and the
        // top six bits of byte 1, hence 0xFC.
        val dots = received(6 * 42)
        // the finder pattern's top row: 7 black modules, 14 dots
        assertArrayEquals(bytes(0xFF, 0xFC), dots.copyOfRange(0, 2))
    }

    @Test
    fun printsPictureFromFile() {
        openTcp()
        assertEquals(true, js.PrintRasterImageFromBitmapByJs(pictureFile().path, 0, 0))
        assertArrayEquals(bytes(0x1D, 'v'.code, '0'.code, 0, 2, 0, 2, 0, 0xFF, 0, 0xFF, 0), received(12))
    }

    @Test
    fun printsHorizontalLines() {
        openTcp()
        assertEquals(true, js.CP_Pos_PrintHorizontalLineByJs(4, 16))
        val lines = _uO()
        lines["lineCount"] = 2
        lines["lineStartPosition"] = numbers(0, 8)
        lines["lineEndPosition"] = numbers(4, 16)
        assertEquals(true, js.CP_Pos_PrintMultipleHorizontalLinesAtOneRowByJs(lines))
        val header = bytes(0x1D, 'v'.code, '0'.code, 0, 2, 0, 1, 0)
        // The first line has width 16 and starts at dot 4, giving 0x0F, 0xFF. The second has width
        // max(4, 16) = 16 and covers dots 0 to 3 and 8 to 15, giving 0xF0, 0xFF. Each line is a
        // one-row raster 2 bytes wide.
        assertArrayEquals(header + bytes(0x0F, 0xFF) + header + bytes(0xF0, 0xFF), received(20))
    }

    @Test
    fun feedsAndCutsPaper() {
        openTcp()
        assertEquals(true, js.CP_Pos_FeedLineByJs(2))
        assertEquals(true, js.CP_Pos_FeedAndHalfCutPaperByJs())
        assertEquals(true, js.CP_Pos_FullCutPaperByJs())
        // GS V 66 0 feeds and then half-cuts. GS V 0 is the full cut.
        assertArrayEquals(bytes(0x1B, 'd'.code, 2, 0x1D, 'V'.code, 66, 0, 0x1D, 'V'.code, 0), received(10))
    }

    @Test
    fun resetsPrinterAndClearsBuffer() {
        openTcp()
        assertEquals(true, js.CP_Pos_ResetPrinterByJs())
        assertEquals(true, js.CP_Printer_ClearPrinterBufferByJs())
        assertArrayEquals(bytes(0x1B, '@'.code, 0x10, 0x14, 8, 1, 3, 20, 1, 6, 2, 8), received(12))
    }

    @Test
    fun beeps() {
        openTcp()
        assertEquals(true, js.CP_Pos_BeepByJs(3, 200))
        // The 200 ms beep becomes 200 / 100 = 2.
        assertArrayEquals(bytes(0x1B, 'B'.code, 3, 2), received(4))
    }

    @Test
    fun opensCashDrawer() {
        openTcp()
        assertEquals(true, js.CP_Pos_KickOutDrawerByJs(0, 100, 200))
        // The pulse times are halved: 100 becomes 50 and 200 becomes 100.
        assertArrayEquals(bytes(0x1B, 'p'.code, 0, 50, 100), received(5))
    }

    @Test
    fun confirmsPrintingFinished() {
        openTcp()
        // The query blocks until the printer answers, so it runs on its own thread while the test
        // reads the request and writes the reply. 0x12 passes the check, since 0x12 & 0x93 = 0x12
        // and 0x12 & 0x68 = 0.
        val query = Executors.newSingleThreadExecutor().submit<Boolean?> { js.CP_Pos_QueryPrintResultByJs(3000) }
        assertArrayEquals(bytes(0x10, 0x04, 1), received(3))
        printer.getOutputStream().write(0x12)
        assertEquals(true, query.get())
    }

    @Test
    fun drawsInPageMode() {
        openTcp()
        assertEquals(true, js.CP_Page_SelectPageModeExByJs(200, 200, 0, 0, 384, 300))
        // The area's width 384 goes as 128, 1 (128 + 256) and its height 300 as 44, 1.
        assertArrayEquals(bytes(0x1D, 'P'.code, 200, 200, 0x1B, 'L'.code, 0x1B, 'W'.code, 0, 0, 0, 0, 128, 1, 44, 1), received(16))
        assertEquals(true, js.CP_Page_DrawQRCodeByJs(10, 20, 0, 1, "ab"))
        val position = bytes(0x1B, '$'.code, 10, 0, 0x1D, '$'.code, 20, 0)
        assertArrayEquals(position + bytes(0x1D, '('.code, 'k'.code, 3, 0, '1'.code, 'E'.code, 48,
            0x1D, '('.code, 'k'.code, 5, 0, '1'.code, 'P'.code, '0'.code, 'a'.code, 'b'.code,
            0x1D, '('.code, 'k'.code, 3, 0, '1'.code, 'Q'.code, '0'.code), received(34))
        assertEquals(true, js.CP_Page_DrawBarcodeByJs(10, 20, 69, "A1"))
        // The barcode repeats the same position prefix, then type 69, length 2 and the text.
        assertArrayEquals(position + bytes(0x1D, 'k'.code, 69, 2, 'A'.code, '1'.code), received(14))
    }

    @Test
    fun drawsLabelText() {
        openTcp()
        assertEquals(true, js.CP_Label_DrawTextByJs(8, 16, 1, 1, "Tag"))
        // Style 1 sets bit 0, so ESC E 1 turns bold on, and font 1 goes out as ESC M 1.
        assertArrayEquals(bytes(0x1B, '$'.code, 8, 0, 0x1D, '$'.code, 16, 0, 0x1B, 'M'.code, 1, 0x1B, 'E'.code, 1,
            'T'.code, 'a'.code, 'g'.code), received(17))
    }

    @Test
    fun convertsNumberArray() {
        // The Double 2.0 and the Long 300 both become plain ints.
        assertArrayEquals(intArrayOf(1, 2, 300), js.converArrayToIntArrayByJs(numbers(1, 2.0, 300L)))
    }

    @Test
    fun convertsBitmapToBase64AndBack() {
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(1, 1, Color.RED)
        val text = WRSImageUtils.bitmap2Base64(bitmap, Bitmap.CompressFormat.PNG)!!
        val back = WRSImageUtils.base642Bitmap(text)!!
        assertEquals(3, back.width)
        // PNG is lossless, so the red pixel survives the trip through Base64.
        assertEquals(Color.RED, back.getPixel(1, 1))
    }

    @Test
    fun commandsWithoutOpenPortGiveNull() {
        assertNull(js.CP_Port_CloseByJs())
        assertNull(js.CP_Pos_PrintTextByJs("x"))
        assertNull(js.CP_Pos_QueryPrintResultByJs(10))
        // Even with a readable picture, no open port means null rather than false.
        assertNull(js.PrintRasterImageFromBitmapByJs(pictureFile().path, 0, 0))
        assertNull(js.CP_Pos_PrintMultipleHorizontalLinesAtOneRowByJs(_uO()))
    }

    @Test
    fun failedOpenKeepsOpenPort() {
        openTcp()
        // The port is bound and then closed, so a connection to it is refused.
        val refused = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertFalse(js.CP_Port_OpenTcpByJs(null, "127.0.0.1", refused, 1000, 0))
        // An address that is not valid makes the Bluetooth lookup throw, and the open gives false.
        assertFalse(js.CP_Port_OpenBtSppByJs("not an address", 0))
        usbFolder()
        // hiddev0 exists but is not among the listed lp nodes, so it is refused.
        assertFalse(js.CP_Port_OpenUsbByJs("${folder.path}/hiddev0", 0))
        // The folder does not exist, so opening the file throws.
        assertFalse(js.CP_Port_OpenComByJs("${folder.path}/missing/ttyS9", 9600, 8, 0, 0, 0, 0))
        assertEquals(true, js.CP_Pos_PrintTextByJs("kept"))
        // After four failed opens, the earlier TCP port still receives.
        assertEquals("kept", String(received(4)))
    }

    @Test
    fun missingLineKeyGivesNullAndSendsNothing() {
        openTcp()
        val lines = _uO()
        lines["lineCount"] = 1
        lines["lineStartPosition"] = numbers(0)
        // Without lineEndPosition the call gives null, and the next bytes on the wire are only the
        // reset, so nothing was sent.
        assertNull(js.CP_Pos_PrintMultipleHorizontalLinesAtOneRowByJs(lines))
        assertEquals(true, js.CP_Pos_ResetPrinterByJs())
        assertArrayEquals(bytes(0x1B, '@'.code), received(2))
    }

    @Test
    fun pictureThatCannotBeLoadedGivesNull() {
        openTcp()
        val refused = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The HTTP connection is refused, so the picture cannot load and the call gives null.
        assertNull(js.PrintRasterImageFromBitmapByJs("http://127.0.0.1:$refused/none.png", 0, 0))
        // Text that is not valid Base64 decodes to null rather than throwing.
        assertNull(WRSImageUtils.base642Bitmap("not base64 ~"))
    }

    @Test
    fun printsPictureFromUrl() {
        val picture = pictureFile().readBytes()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The server sends the same PNG as the file test, so the same raster bytes are expected.
        http.createContext("/picture.png") { exchange ->
            exchange.sendResponseHeaders(200, picture.size.toLong())
            exchange.responseBody.use { it.write(picture) }
        }
        http.start()
        try {
            openTcp()
            assertEquals(true, js.PrintRasterImageFromBitmapByJs("http://127.0.0.1:${http.address.port}/picture.png", 0, 0))
            assertArrayEquals(bytes(0x1D, 'v'.code, '0'.code, 0, 2, 0, 2, 0, 0xFF, 0, 0xFF, 0), received(12))
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun silentPrinterMakesQueryFalse() {
        openTcp()
        // The printer side never answers, so the query gives false once the 200 ms deadline
        // passes.
        assertEquals(false, js.CP_Pos_QueryPrintResultByJs(200))
    }
}
