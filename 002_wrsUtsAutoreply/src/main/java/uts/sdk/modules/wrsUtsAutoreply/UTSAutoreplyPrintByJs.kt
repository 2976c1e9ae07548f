/*
 * Exposes the printer functions of UTSAutoreplyPrint to JavaScript through static methods whose
 * names end in ByJs. Each method passes its arguments unchanged to the same-named member of
 * UTSAutoreplyPrint and returns that member's result as is, so any null result reaches the caller.
 * Every Pos, Page, Label and Printer method has no parameter that names a port, so whatever
 * connection those calls act on is held inside UTSAutoreplyPrint, not passed from here.
 */
package uts.sdk.modules.wrsUtsAutoreply

import com.sun.jna.Pointer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * * UTSAutoreplyPrint绑定 Js
 * */
@Suppress("ClassName")
open class UTSAutoreplyPrintByJs: UTSAutoreplyPrint() {
    /**
     * Because all members sit in the companion object, JavaScript calls them on the class itself
     * and needs no instance of UTSAutoreplyPrintByJs.
     */
    companion object {

        /**
         * The initializer reads UTSAutoreplyPrint.h once, when the companion object is first
         * initialized. Any later assignment to UTSAutoreplyPrint.h does not update this field.
         */
        var h: Pointer? = UTSAutoreplyPrint.h

        /**
         * The USB device list comes back as the UTSJSONObject that UTSAutoreplyPrint builds, with
         * no further shaping here.
         */
        fun EnumUsbByJs(): UTSJSONObject {
            return UTSAutoreplyPrint.EnumUsb()
        }

        /**
         * The name may be null, and the null is handed on as is. The Open methods return a
         * non-null Boolean, unlike the Boolean? of the methods that follow.
         */
        fun CP_Port_OpenUsbByJs(name: String?, autoreplymode: Int): Boolean {
            return UTSAutoreplyPrint.CP_Port_OpenUsb(name, autoreplymode)
        }

        fun CP_Port_OpenBtSppByJs(address: String, autoreplymode: Int): Boolean {
            return UTSAutoreplyPrint.CP_Port_OpenBtSpp(address, autoreplymode)
        }

        fun CP_Port_OpenBtBleByJs(address: String, autoreplymode: Int): Boolean {
            return UTSAutoreplyPrint.CP_Port_OpenBtBle(address, autoreplymode)
        }

        /**
         * Only localIp may be null here. The ip, port, timeout and autoreplymode values are passed
         * through without any range check.
         */
        fun CP_Port_OpenTcpByJs(localIp: String?, ip: String, port: Int, timeout: Int, autoreplymode: Int): Boolean {
            return UTSAutoreplyPrint.CP_Port_OpenTcp(localIp, ip, port, timeout, autoreplymode)
        }

        fun CP_Port_OpenComByJs(name: String, baud: Int, databits: Int, parity: Int, stopbits: Int, flowcontrol: Int, autoreplymode: Int): Boolean {
            return UTSAutoreplyPrint.CP_Port_OpenCom(name, baud, databits, parity, stopbits, flowcontrol, autoreplymode)
        }

        /**
         * The Boolean? type lets a null from UTSAutoreplyPrint reach JavaScript unchanged, so
         * callers must treat null apart from false. The same holds for every method below that
         * returns Boolean?.
         */
        fun CP_Pos_FeedAndHalfCutPaperByJs(): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_FeedAndHalfCutPaper()
        }

        fun CP_Pos_FeedLineByJs(numLines: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_FeedLine(numLines)
        }

        /**
         * Closing goes through UTSAutoreplyPrint like every other call, so this method keeps no
         * state of its own to clear.
         */
        fun CP_Port_CloseByJs(): Boolean? {
            return UTSAutoreplyPrint.CP_Port_Close()
        }

        fun CP_Pos_ResetPrinterByJs(): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_ResetPrinter()
        }

        fun CP_Pos_SetMultiByteModeByJs(): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetMultiByteMode()
        }

        fun CP_Pos_SetMultiByteEncodingByJs(encoding: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetMultiByteEncoding(encoding)
        }

        fun CP_Pos_PrintTextByJs(str: String): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_PrintText(str)
        }

        fun CP_Pos_PrintTextInUTF8ByJs(str: String): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_PrintTextInUTF8(str)
        }

        fun CP_Pos_SetAlignmentByJs(align: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetAlignment(align)
        }

        fun CP_Pos_SetHorizontalAbsolutePrintPositionByJs(position: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetHorizontalAbsolutePrintPosition(position)
        }

        fun CP_Pos_SetTextUnderlineByJs(underLine: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetTextUnderline(underLine)
        }

        fun CP_Pos_SetTextScaleByJs(widthScale: Int, heightScale: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetTextScale(widthScale, heightScale)
        }

        fun CP_Pos_SetBarcodeHeightByJs(height: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetBarcodeHeight(height)
        }

        fun CP_Pos_SetBarcodeUnitWidthByJs(width: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetBarcodeUnitWidth(width)
        }

        fun CP_Pos_SetBarcodeReadableTextPositionByJs(position: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetBarcodeReadableTextPosition(position)
        }

        fun CP_Pos_PrintBarcodeByJs(barcodeType: Int, str: String): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_PrintBarcode(barcodeType, str)
        }

        fun CP_Pos_BeepByJs(beepCount: Int, beepMs: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_Beep(beepCount, beepMs)
        }

        /**
         * The timeout is forwarded without a check, so zero or negative values reach
         * UTSAutoreplyPrint unchanged.
         */
        fun CP_Pos_QueryPrintResultByJs(timeout: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_QueryPrintResult(timeout)
        }

        fun CP_Pos_KickOutDrawerByJs(drawerIndex: Int, highLevelTime: Int, lowLevelTime: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_KickOutDrawer(drawerIndex, highLevelTime, lowLevelTime)
        }

        fun CP_Printer_ClearPrinterBufferByJs(): Boolean? {
            return UTSAutoreplyPrint.CP_Printer_ClearPrinterBuffer()
        }

        fun CP_Pos_SetTextBoldByJs(bold: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_SetTextBold(bold)
        }

        fun CP_Pos_PrintHorizontalLineByJs(startPosition: Int, endPosition: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_PrintHorizontalLine(startPosition, endPosition)
        }

        fun CP_Pos_FullCutPaperByJs(): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_FullCutPaper()
        }

        /**
         * The bpFile string and both method codes are passed through unchanged. Any loading or
         * decoding of the image happens inside UTSAutoreplyPrint.PrintRasterImageFromBitmap.
         */
        fun PrintRasterImageFromBitmapByJs(bpFile: String, binaryzation_method: Int, compression_method: Int): Boolean? {
            return UTSAutoreplyPrint.PrintRasterImageFromBitmap(bpFile, binaryzation_method, compression_method)
        }

        fun CP_Pos_PrintQRCodeUseImageCmdByJs(str: String, version: Int, qrCodeUnitWidth: Int, ecLevel: Int, compression_method: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_PrintQRCodeUseImageCmd(str, version, qrCodeUnitWidth, ecLevel, compression_method)
        }

        fun CP_Page_DrawQRCodeByJs(x: Int, y: Int, version: Int, ecLevel: Int, str: String): Boolean? {
            return UTSAutoreplyPrint.CP_Page_DrawQRCode(x, y, version, ecLevel, str)
        }

        fun CP_Page_DrawBarcodeByJs(x: Int, y: Int, barcodeType: Int, str: String): Boolean? {
            return UTSAutoreplyPrint.CP_Page_DrawBarcode(x, y, barcodeType, str)
        }

        /**
         * All six page-area values are forwarded as plain Ints, with no check here that width or
         * height is positive.
         */
        fun CP_Page_SelectPageModeExByJs(horizontalMovementUnit: Int, verticalMovementUnit: Int, x: Int, y: Int, width: Int, height: Int): Boolean? {
            return UTSAutoreplyPrint.CP_Page_SelectPageModeEx(horizontalMovementUnit, verticalMovementUnit, x, y, width, height)
        }

        fun CP_Label_DrawTextByJs(x: Int, y: Int, font: Int, style: Int, str: String): Boolean? {
            return UTSAutoreplyPrint.CP_Label_DrawText(x, y, font, style, str)
        }

        /**
         * The whole params object is forwarded as is. Its expected keys are read by
         * UTSAutoreplyPrint, not here.
         */
        fun CP_Pos_PrintMultipleHorizontalLinesAtOneRowByJs(params: UTSJSONObject): Boolean? {
            return UTSAutoreplyPrint.CP_Pos_PrintMultipleHorizontalLinesAtOneRow(params)
        }

        /**
         * Numbers are not converted here. The conversion rules, including the exception that
         * non-integers raise, are those of converArrayToIntArray.
         */
        fun converArrayToIntArrayByJs(array: UTSArray<Number>): IntArray {
            return UTSAutoreplyPrint.converArrayToIntArray(array)
        }

    }
}
