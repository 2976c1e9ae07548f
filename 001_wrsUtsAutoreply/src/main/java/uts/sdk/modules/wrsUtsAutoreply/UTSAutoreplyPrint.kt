/*
 * Exposes the AutoReplyPrint native library to script code as static functions: listing USB ports,
 * opening a port over USB, Bluetooth SPP or BLE, TCP or serial, and sending print, page, label and
 * drawer commands. The open functions are the only ones that write the shared handle, and each
 * writes it only after the native open returns a non-null pointer. Every other command reads that
 * handle first and returns null when no port is open; otherwise it returns the library's own
 * Boolean. Callers must therefore open a port before any command, and they can tell "no port"
 * (null) from "command failed" (false). Two helpers turn script-side values, a file path or a JSON
 * object of number arrays, into a Bitmap or IntArrays before the native call.
 */
package uts.sdk.modules.wrsUtsAutoreply

import android.graphics.Bitmap

import com.caysn.autoreplyprint.AutoReplyPrint
import com.sun.jna.Pointer
import com.sun.jna.WString

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.toString

/**
 * Bridge around AutoReplyPrint in which every call goes through the single handle stored in h. A
 * successful open closes whatever port was stored before and replaces its handle, and later calls
 * use only the newest one.
 */
open class UTSAutoreplyPrint {
    companion object {
        // handle of the currently opened printer port
        var h: Pointer? = null;
        /**
         * Returns an object whose "usbs" key holds one single-element string array per port, for
         * example two ports give [[a],[b]]. When the helper returns null, no key is set and the
         * object is empty, so callers must check for "usbs" before reading it.
         */
        fun EnumUsb(): UTSJSONObject {
            var result = _uO();
			var listUsbPort = AutoReplyPrint.CP_Port_EnumUsb_Helper.EnumUsb();
			if (listUsbPort != null) {
				val length = listUsbPort.count();
				var array: UTSArray<Array<String>> = UTSArray<Array<String>>();
				// When no ports are found, length is 0 and 0..-1 is an empty range. The loop then
				// does nothing and "usbs" is set to an empty array.
				for (i in 0..(length - 1)) {
					array.push(arrayOf(listUsbPort[i]));
				}
				result.set("usbs",array);
			}
            return result;
        }
        
        fun CP_Port_OpenUsb(name:String?, autoreplymode:Int): Boolean {
			// This local h shadows the companion field, which is why the lines below qualify the
			// field as UTSAutoreplyPrint.h.
			val h: Pointer? = AutoReplyPrint.INSTANCE.CP_Port_OpenUsb(name, autoreplymode);
			// In JNA, Pointer.NULL is null, so this is a null check. A failed open leaves the
			// previously stored port open and still in use.
			if (h != Pointer.NULL) {
                // The old port is closed before its handle is overwritten, otherwise its native
                // connection would stay open with no reference left. The Boolean result of this
                // close is ignored.
                UTSAutoreplyPrint.h?.let { AutoReplyPrint.INSTANCE.CP_Port_Close(it) };
                UTSAutoreplyPrint.h = h;
				return true;
			} else {
				return false;
			}
		}

		fun CP_Port_OpenBtSpp(address: String  , autoreplymode: Int): Boolean {
			val h: Pointer? = AutoReplyPrint.INSTANCE.CP_Port_OpenBtSpp(address, autoreplymode);
			if (h != Pointer.NULL) {
                UTSAutoreplyPrint.h?.let { AutoReplyPrint.INSTANCE.CP_Port_Close(it) };
                UTSAutoreplyPrint.h = h;
				return true;
			} else {
				return false;
			}
		}

		fun CP_Port_OpenBtBle(address: String  , autoreplymode: Int): Boolean {
			val h: Pointer? = AutoReplyPrint.INSTANCE.CP_Port_OpenBtBle(address, autoreplymode);
			if (h != Pointer.NULL) {
                UTSAutoreplyPrint.h?.let { AutoReplyPrint.INSTANCE.CP_Port_Close(it) };
                UTSAutoreplyPrint.h = h;
				return true;
			} else {
				return false;
			}
		}

		fun CP_Port_OpenTcp(localIp:String?,ip:String,port:Int,timeout:Int,autoreplymode:Int): Boolean {
			// toShort keeps only the low 16 bits, so a port of 9100 passes unchanged while 40000
			// becomes -25536 with the same bit pattern.
			val h: Pointer? = AutoReplyPrint.INSTANCE.CP_Port_OpenTcp(localIp, ip, port.toShort(), timeout, autoreplymode);
			if (h != Pointer.NULL) {
                UTSAutoreplyPrint.h?.let { AutoReplyPrint.INSTANCE.CP_Port_Close(it) };
                UTSAutoreplyPrint.h = h;
				return true;
			} else {
				return false;
			}
		}

		fun CP_Port_OpenCom(name:String,baud:Int,databits:Int,parity:Int,stopbits:Int,flowcontrol:Int,autoreplymode:Int): Boolean {
			val h: Pointer? = AutoReplyPrint.INSTANCE.CP_Port_OpenCom(name, baud, databits, parity, stopbits, flowcontrol, autoreplymode);
			if (h != Pointer.NULL) {
                UTSAutoreplyPrint.h?.let { AutoReplyPrint.INSTANCE.CP_Port_Close(it) };
                UTSAutoreplyPrint.h = h;
				return true;
			} else {
				return false;
			}
		}


		fun CP_Pos_FeedAndHalfCutPaper(): Boolean? {
			// The Elvis operator is the "port must be open" precondition shared by every command
			// below. A null result means no call reached the library.
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_FeedAndHalfCutPaper(h);
		}

		fun CP_Pos_FeedLine(numLines: Int): Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_FeedLine(h, numLines);
		}

		fun CP_Port_Close(): Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			// The field is cleared before the native close, so it is null afterwards even when the
			// close returns false. Later commands return null until a new open succeeds.
			UTSAutoreplyPrint.h = null;
			return AutoReplyPrint.INSTANCE.CP_Port_Close(h);
		}

		fun CP_Pos_ResetPrinter(): Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_ResetPrinter(h);
		}

	
		fun CP_Pos_SetMultiByteMode(): Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteMode(h);
		}

		fun CP_Pos_SetMultiByteEncoding(encoding: Int): Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteEncoding(h, encoding);
		}


		fun CP_Pos_PrintText(str: String  ): Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_PrintText(h, str);
		}

		fun CP_Pos_PrintTextInUTF8(str: String  ): Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			// The text is wrapped in a JNA WString, so the library receives it as a native
			// wide-character string.
			return AutoReplyPrint.INSTANCE.CP_Pos_PrintTextInUTF8(h, WString(str));
		}

		fun CP_Pos_SetAlignment(align: Int): Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(h, align);
		}

		fun CP_Pos_SetHorizontalAbsolutePrintPosition(position: Int): Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetHorizontalAbsolutePrintPosition(h, position);
		}

		fun CP_Pos_SetTextUnderline(underLine: Int): Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetTextUnderline(h, underLine);
		}

		fun CP_Pos_SetTextScale(widthScale: Int, heightScale: Int):Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(h, widthScale, heightScale);
		}

		fun CP_Pos_SetBarcodeHeight(height: Int):Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeHeight(h, height);
		}

		fun CP_Pos_SetBarcodeUnitWidth(width: Int):Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeUnitWidth(h, width);
		}

		fun CP_Pos_SetBarcodeReadableTextPosition(position: Int):Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeReadableTextPosition(h, position);
		}

		fun CP_Pos_PrintBarcode(barcodeType: Int, str:String):Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_PrintBarcode(h, barcodeType, str);
		}

		fun CP_Pos_Beep(beepCount: Int , beepMs: Int):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_Beep(h, beepCount, beepMs);
		}

		/**
		 * The timeout goes straight to the library; the returned Boolean is whatever the library
		 * reports for the print result within that time.
		 */
		fun CP_Pos_QueryPrintResult(timeout: Int):Boolean? {
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_QueryPrintResult(h, timeout);
		}

		fun CP_Pos_KickOutDrawer(drawerIndex: Int, highLevelTime: Int, lowLevelTime: Int):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_KickOutDrawer(h, drawerIndex, highLevelTime, lowLevelTime);
		}

		fun CP_Printer_ClearPrinterBuffer():Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Printer_ClearPrinterBuffer(h);
		}

		fun CP_Pos_SetTextBold(bold:Int):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(h, bold);
		}

		fun CP_Pos_PrintHorizontalLine(startPosition:Int, endPosition:Int):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_PrintHorizontalLine(h, startPosition, endPosition);
		}
		

		fun CP_Pos_FullCutPaper():Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_FullCutPaper(h);
		}
		

		/**
		 * Returns null both when no port is open and when the file gives no bitmap, so a null
		 * result does not say which of the two happened. The handle is checked first, so no image
		 * is loaded without an open port.
		 */
		fun PrintRasterImageFromBitmap(bpFile:String, binaryzation_method:Int, compression_method:Int):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			var bitmap:Bitmap? = WRSImageUtils.getBitmap(bpFile);
			if (bitmap == null){
				return null;
			}else{
				// Width and height are taken from the bitmap itself, so the whole image is sent at
				// its own size.
				return AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(h,bitmap.getWidth(),bitmap.getHeight(),bitmap,binaryzation_method,compression_method);
			}
		}
		

		fun CP_Pos_PrintQRCodeUseImageCmd(str:String, version:Int , qrCodeUnitWidth:Int, ECCLevel:Int, compression_method:Int):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Pos_PrintQRCodeUseImageCmd(h, str, version, qrCodeUnitWidth,ECCLevel,compression_method);
		}
		

		fun CP_Page_DrawQRCode(x:Int, y:Int, version:Int, ECCLevel:Int, str:String):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Page_DrawQRCode(h, x, y, version, ECCLevel,str);
		}
		

		fun CP_Page_DrawBarcode(x:Int, y:Int, barcodeType:Int, str:String):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Page_DrawBarcode(h, x, y, barcodeType, str);
		}
		

		fun CP_Page_SelectPageModeEx(horizontalMovementUnit:Int, verticalMovementUnit:Int, x:Int, y:Int, width:Int, height:Int):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Page_SelectPageModeEx(h, horizontalMovementUnit, verticalMovementUnit,x ,y , width, height);
		}

		fun CP_Label_DrawText(x:Int, y:Int, font:Int, style:Int, str:String):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			return AutoReplyPrint.INSTANCE.CP_Label_DrawText(h, x, y, font,style,str);
		}

		/**
		 * Expects "lineCount" as a number and "lineStartPosition" and "lineEndPosition" as number
		 * arrays. If any of the three keys is missing, it returns null without printing.
		 */
		fun CP_Pos_PrintMultipleHorizontalLinesAtOneRow(params:UTSJSONObject):Boolean?{
			val h = UTSAutoreplyPrint.h ?: return null;
			var lineCount = params["lineCount"];
			var lineStartPosition = params["lineStartPosition"];
			var lineEndPosition = params["lineEndPosition"];
			if(lineCount == null || lineStartPosition == null || lineEndPosition == null){
				return null;
			}else{
				// The count goes through its base-10 string form before toInt, so it must be a
				// whole number; the as casts throw if a value has another type.
				var sCount = (lineCount as Number?).toString(10).toInt();
				return AutoReplyPrint.INSTANCE.CP_Pos_PrintMultipleHorizontalLinesAtOneRow(h, sCount, converArrayToIntArray(lineStartPosition as UTSArray<Number>), converArrayToIntArray(lineEndPosition as UTSArray<Number>));
			}
		}

		/**
		 * Copies each element through its base-10 string into an IntArray of the same length, for
		 * example [10, 200] gives intArrayOf(10, 200). An empty array gives a zero-length IntArray
		 * because 0..-1 is an empty range.
		 */
		fun converArrayToIntArray(array: UTSArray<Number>):IntArray{
			val length:Int = array.length.toString(10).toInt();
			var resultArray = IntArray(length);
			for (i in 0 .. (length -1)){
				resultArray[i] = array[i].toString(10).toInt();
			}
			return resultArray;
		}
    }
}
