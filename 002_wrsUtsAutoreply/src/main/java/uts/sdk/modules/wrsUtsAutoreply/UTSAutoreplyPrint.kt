/*
 * Exposes the AutoReplyPrint native printer library to a UTS module through static companion
 * functions. One of the open functions (USB, Bluetooth SPP, BLE, TCP or serial) gets a native port
 * Pointer, closes any port already held and stores the new one in h. Every print, setup, page and
 * label function then passes h to the matching library call. Those functions must run after a
 * successful open: while h is null each returns null instead of a Boolean, so callers can tell "no
 * port" apart from a library false.
 */
package uts.sdk.modules.wrsUtsAutoreply

import com.caysn.autoreplyprint.AutoReplyPrint
import com.sun.jna.Pointer
import com.sun.jna.WString

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.toString

/**
 * Instances hold no state; all functions and the shared port live in the companion, so callers use
 * them as UTSAutoreplyPrint.Name.
 */
open class UTSAutoreplyPrint {
	companion object{
	    /**
	     * Only one port is tracked at a time: every successful open below closes the port in h and
	     * replaces it, and every printer call goes through it.
	     */
	    var h: Pointer? = null
		/**
		 * Builds a JSON object. When the helper returns a list, each device name is wrapped as a
		 * one-element string array under "usbs", so two devices a and b give [["a"],["b"]]. When
		 * the helper returns null, the object comes back with no "usbs" key at all.
		 */
		public fun EnumUsb() :UTSJSONObject {
			val result = _uO();
			val usbs =  AutoReplyPrint.CP_Port_EnumUsb_Helper.EnumUsb();
			if(usbs != null) {
				val length = usbs.size;
				val array = UTSArray<Array<String>>()
				// With length 0 this range is empty, so an empty array is still stored under
				// "usbs".
				for(i in 0..length - 1) {
					array.push(arrayOf<String>(usbs.get(i)))
				}
				result.set("usbs",array);
			}			
			return result ;
		}
		
		public fun CP_Port_OpenUsb(name : String? , autoreplymode:Int):Boolean{
			
			// A NULL pointer means the open failed. In that case h is left as it was, so the
			// current connection stays open and usable.
			val ret = AutoReplyPrint.CP_Port_OpenUsb(name,autoreplymode);
            if (ret != Pointer.NULL) 
            {
                // The old port is closed only after the new one has opened, and that order lets a
                // failed open keep the previous connection. Every open function below follows the
                // same order.
                h?.let { AutoReplyPrint.CP_Port_Close(it) };
                h =ret;
                return true;
            }
            return false ;
		}
		
		//mac address
		public fun CP_Port_OpenBtSpp(address:String,autoreplymode:Int):Boolean{
		
            // The address string is passed to the library unchanged; this wrapper does no format
            // check on it.
            val ret = AutoReplyPrint.CP_Port_OpenBtSpp(address,autoreplymode);
            if (ret != Pointer.NULL) 
            {
                h?.let { AutoReplyPrint.CP_Port_Close(it) };
                h =ret;
                return true;
            }
			return false ;
		}
		
		public fun CP_Port_OpenBtBle(address:String,autoreplymode:Int):Boolean{
		
		   val ret = AutoReplyPrint.CP_Port_OpenBtBle(address,autoreplymode);
            if (ret != Pointer.NULL) 
            {
                h?.let { AutoReplyPrint.CP_Port_Close(it) };
                h =ret;
                return true;
            }
			return false ;
		}
		
		public fun CP_Port_OpenTcp(localIp:String?, ip:String,port:Int, timeout: Int, autoreplymode: Int):Boolean{
		
		   // toShort keeps only the low 16 bits of port. So 9100 passes as 9100, while 40000
		   // becomes -25536, which carries the same 16 bits as a signed short.
		   val ret = AutoReplyPrint.CP_Port_OpenTcp(localIp,ip,port.toShort(), timeout, autoreplymode);
			if (ret != Pointer.NULL) 
            {
                h?.let { AutoReplyPrint.CP_Port_Close(it) };
                h =ret;
                return true;
            }
			return false ;
		}
		
		public fun CP_Port_OpenCom(name:String, baud:Int, databits: Int, parity: Int, stopbits: Int, flowcontrol: Int,autoreplymode: Int):Boolean{
		
		   // All serial settings are passed through as plain Ints, and their meaning is left to
		   // the library.
		   val ret = AutoReplyPrint.CP_Port_OpenCom(name,baud,databits,parity,stopbits,flowcontrol, autoreplymode);
            if (ret != Pointer.NULL) 
            {
                h?.let { AutoReplyPrint.CP_Port_Close(it) };
                h =ret;
                return true;
            }
			return false ;
		}
		
		
		/**
		 * Every function of this shape returns the library's Boolean when a port is held, and null
		 * when h is null.
		 */
		public fun CP_Pos_FeedAndHalfCutPaper(): Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_FeedAndHalfCutPaper(h!!)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_FeedLine( numLines:Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_FeedLine(h!!,numLines)
			}else{
				return null ;
			}
		}
		
		public fun CP_Port_Close():Boolean? {
			if(h != null){
				// h is copied and cleared before the native close. Later calls then return null
				// even if the close itself reports false.
				val close_h = h
				h = null
				return AutoReplyPrint.CP_Port_Close(close_h!!)
			}else{
				return null ;
			}
		}
		
		
		//** Reset printer state &parameter */
        public fun CP_Pos_ResetPrinter():Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_ResetPrinter(h!!)
			}else{
				return null ;
			}
		}
		
		//** Set print encode use multi byte encode */
        public fun CP_Pos_SetMultiByteMode():Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetMultiByteMode(h!!)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_SetMultiByteEncoding( encoding:Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetMultiByteEncoding(h!!, encoding)
			}else{
				return null ;
			}
		}
		

		public fun CP_Pos_PrintText( str: String):Boolean? {
			if(h != null){
				// The Kotlin String is handed straight to the library. The UTF-8 variant below
				// instead wraps the text in a JNA WString, which JNA passes as a wide-character
				// string.
				return AutoReplyPrint.CP_Pos_PrintText( h!!, str);
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_PrintTextInUTF8( str: String):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_PrintTextInUTF8( h!!, WString(str))
			}else{
				return null ;
			}
		}
		
		/**
		 * align is passed through as an Int code, with no range check here; the same holds for the
		 * other setters below.
		 */
		public fun CP_Pos_SetAlignment( align: Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetAlignment( h!!, align)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_SetHorizontalAbsolutePrintPosition( position:Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetHorizontalAbsolutePrintPosition( h!!, position)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_SetTextUnderline( underLine: Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetTextUnderline( h!!, underLine)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_SetTextScale( widthScale:Int, heightScale : Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetTextScale( h!!, widthScale, heightScale)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_SetBarcodeHeight( height :Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetBarcodeHeight( h!!, height)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_SetBarcodeUnitWidth( width: Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetBarcodeUnitWidth( h!!, width)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_SetBarcodeReadableTextPosition( position: Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetBarcodeReadableTextPosition( h!!, position)
			}else{
				return null ;
			}
		}
		
		/**
		 * barcodeType picks the symbology code expected by the library. str is not checked against
		 * that type here.
		 */
		public fun CP_Pos_PrintBarcode( barcodeType: Int, str: String):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_PrintBarcode( h!!, barcodeType, str)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_Beep( beepCount:Int, beepMs: Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_Beep( h!!, beepCount, beepMs)
			}else{
				return null ;
			}
		}
		
		//** Query print result
        //** Because the printer is executed in the background when printing content, this command can be used to confirm whether all contents have been printed
        public fun CP_Pos_QueryPrintResult( timeout: Int):Boolean? {
			if(h != null){
				// timeout is passed through unchanged. A false result comes from the library,
				// while null still only means no port is held.
				return AutoReplyPrint.CP_Pos_QueryPrintResult( h!!, timeout)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_KickOutDrawer(drawerIndex :Int, highLevelTime: Int, lowLevelTime:Int):Boolean? {
			if(h != null){
				// Both level times are forwarded as given to drive the pulse for the drawer at
				// drawerIndex.
				return AutoReplyPrint.CP_Pos_KickOutDrawer( h!!, drawerIndex, highLevelTime, lowLevelTime)
			}else{
				return null ;
			}
		}
		
		public fun CP_Printer_ClearPrinterBuffer():Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Printer_ClearPrinterBuffer( h!!)
			}else{
				return null ;
			}
		}
		
		
		public fun CP_Pos_SetTextBold( bold: Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_SetTextBold( h!!, bold)
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_PrintHorizontalLine(startPosition: Int, endPosition : Int):Boolean?{
			if(h != null){
				return AutoReplyPrint.CP_Pos_PrintHorizontalLine( h!!, startPosition, endPosition)
			}else{
				return null ;
			}
		}
		
		
		public fun CP_Pos_FullCutPaper():Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_FullCutPaper( h!!)
			}else{
				return null ;
			}
		}
		
		public fun PrintRasterImageFromBitmap( bpFile : String,  binaryzation_method: Int, compression_method : Int):Boolean?{
			if(h != null){
				// If no bitmap is obtained for bpFile, the function returns null without sending
				// anything, just as it does with no port. Otherwise the bitmap's own width and
				// height are used as the print size.
				val bitmap = WRSImageUtils.getBitmap(bpFile);
				if(bitmap != null) {
					return AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap( h!!, bitmap.getWidth(), bitmap.getHeight(), bitmap, binaryzation_method, compression_method)
				}
				else {
					return null;
				}
				
			}else{
				return null ;
			}
		}
		
		public fun CP_Pos_PrintQRCodeUseImageCmd( str: String, version: Int, qrCodeUnitWidth: Int, errorLevel:Int, compression_method: Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Pos_PrintQRCodeUseImageCmd( h!!, str, version, qrCodeUnitWidth, errorLevel, compression_method)
			}else{
				return null ;
			}
		}
		
		/**
		 * Page and label drawing calls use the same port as the Pos commands.
		 */
		public fun CP_Page_DrawQRCode( x: Int, y: Int,version: Int,errorLevel: Int, str: String):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Page_DrawQRCode( h!!, x, y, version, errorLevel, str)
			}else{
				return null ;
			}
		}
		
		public fun CP_Page_DrawBarcode( x: Int,y : Int, barcodeType: Int, str: String):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Page_DrawBarcode( h!!, x, y, barcodeType, str)
			}else{
				return null ;
			}
		}

		public fun CP_Page_SelectPageModeEx( horizontalMovementUnit: Int,  verticalMovementUnit : Int, x: Int,y: Int, width:Int, height : Int):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Page_SelectPageModeEx( h!!, horizontalMovementUnit, verticalMovementUnit, x, y, width, height)
			}else{
				return null ;
			}
		}
		
		public fun CP_Label_DrawText( x: Int,  y: Int, font : Int, style: Int, str: String):Boolean? {
			if(h != null){
				return AutoReplyPrint.CP_Label_DrawText( h!!, x, y, font, style, str)
			}else{
				return null ;
			}
		}
		
		/**
		 * Reads three keys from params. If any of them is missing or null, the function returns
		 * null, the same result as having no port.
		 */
		public fun CP_Pos_PrintMultipleHorizontalLinesAtOneRow(params: UTSJSONObject) :Boolean? { 
			if(h != null){
				val lineCount = params.get("lineCount");
				val lineStartPositionArr = params.get("lineStartPosition");
				val lineEndPositionArr = params.get("lineEndPosition");
				if (lineCount != null && lineStartPositionArr != null && lineEndPositionArr != null) {
					// lineCount becomes an Int through its base-10 text, so 3 gives "3" and then
					// 3, while text that is not an integer makes toInt throw. The two position
					// values must be arrays, or the casts throw.
					return AutoReplyPrint.CP_Pos_PrintMultipleHorizontalLinesAtOneRow( h!!,lineCount.toString(10).toInt(),converArrayToIntArray(lineStartPositionArr as UTSArray<Number>),converArrayToIntArray(lineEndPositionArr as UTSArray<Number>));
				}
				return null
			}else{
				return null ;
			}
		}

		/**
		 * Copies a UTS number array into a primitive IntArray for the native call, turning each
		 * element into an Int through its base-10 text. For example [10, 200] gives intArrayOf(10,
		 * 200), and an empty array gives an empty IntArray.
		 */
		public fun converArrayToIntArray(array : UTSArray<Number>):IntArray{
			// The length is also converted through its text, because length is exposed as a Number
			// rather than an Int.
			val size = array.length.toString(10).toInt()
			val ins=IntArray(size)
			for (index in 0..size - 1) {
				ins[index] = array.get(index).toString(10).toInt()
			}
			return ins
		}


	}
}
