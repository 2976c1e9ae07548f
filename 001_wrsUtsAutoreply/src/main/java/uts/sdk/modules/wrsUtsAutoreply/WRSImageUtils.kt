/*
 * Converts images between Bitmap, Base64 text and a source that may be an HTTP URL or a local file
 * path. Decoding failures are logged to the console and come back as null instead of throwing.
 */
package uts.sdk.modules.wrsUtsAutoreply

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import io.dcloud.uts.console
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

open class WRSImageUtils {
	companion object {
         /**
          * Bitmap转成Base64
          */
         fun bitmap2Base64(bitmap:Bitmap,format:Bitmap.CompressFormat):String? {
            val bStream = ByteArrayOutputStream()
            // Asks for quality 100; lossless formats such as PNG ignore this value.
            bitmap.compress(format, 100, bStream);
            val bytes = bStream.toByteArray();
            // Base64.DEFAULT inserts line breaks into long output, so callers that need a single
            // line must remove them.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
         }

         /**
            * base64转为bitmap
         */
         fun base642Bitmap(string:String):Bitmap? {
            var bitmap:Bitmap? = null
            try
            {
                // decode throws IllegalArgumentException on malformed Base64, and the catch below
                // turns that into a null result. decodeByteArray itself returns null for bytes
                // that are not an image.
                val bitmapArray:ByteArray = Base64.decode(string, Base64.DEFAULT);
                bitmap =  BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size);
            }
            catch (e:Exception) {
                console.log(e.toString())
            }
            return bitmap
         }

         /**
          * 通过url地址获取图片的Bitmap形式
          * @param url 图片地址
          * @return Bitmap格式
          */
         fun getBitmap(url:String):Bitmap?{
            var bm:Bitmap? = null
            // The prefix check matches both http and https. Any other string is treated as a file
            // path.
            if (url.startsWith("http")) {
                var http:HttpURLConnection? = null
                try
                {
                    http = URL(url).openConnection() as HttpURLConnection
         
                    val length = http.contentLength;
         
                    http.connect();
                    // 获得图像的字节流
                    val inputStream = http.getInputStream();
                    // Content length is unknown (-1) for chunked responses
                    val bis = if (length > 0) BufferedInputStream(inputStream, length) else BufferedInputStream(inputStream);
                    bm = BitmapFactory.decodeStream(bis);
                    bis.close();
                    inputStream.close();// 关闭流
                }
                catch( e: Exception) {
                    console.log(e.toString())
                }
                finally {
                    // Runs on success and on failure so that the connection is always released.
                    http?.disconnect()
                }

            } else {
                // Returns null if the file is missing or cannot be decoded.
                bm = BitmapFactory.decodeFile(url)
            }
            return bm;
        }
       
    }
}
