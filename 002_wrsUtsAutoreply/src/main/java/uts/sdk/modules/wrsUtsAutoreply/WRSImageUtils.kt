/*
 * Converts images between Bitmap objects and Base64 text, and loads a Bitmap from an http(s)
 * address or from a local file path. Every method is a companion member, so callers use the class
 * without creating an instance. Failures inside base642Bitmap and the network branch of getBitmap
 * are logged to the console, and the method returns null instead of throwing.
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
         * Bitmap转Base64
         * 
         * @param bitmap    bitmap对象
         * @param format    压缩格式
         * @return          base64字符串
         */
        public fun bitmap2Base64(bitmap: Bitmap, format: Bitmap.CompressFormat): String {
            var outputStream = ByteArrayOutputStream()
            // Quality 100 asks for the best lossy quality. Android ignores this value for lossless
            // formats such as PNG.
            bitmap.compress(format, 100, outputStream)
            // Base64.DEFAULT inserts line breaks into long output. Decoders that reject newlines
            // need them stripped first.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        }

        /**
         * Base64转Bitmap
         * 
         * @param string    base64字符串
         * @return          bitmap对象
         */
        public fun base642Bitmap(string: String): Bitmap? {
            try {
                // Malformed Base64 makes decode throw IllegalArgumentException, which the catch
                // below turns into a logged null.
                val byteArray = Base64.decode(string, Base64.DEFAULT)
                // decodeByteArray returns null without throwing when the bytes are not a supported
                // image, so null can also come from this line.
                return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            } catch (e: Exception) {
                console.log(e.toString())
                return null
            }
        }

        /**
         * 获取网络或本地图片
         * 
         * @param url   可以是http(s)网络图片,也可是本地图片路径
         * @return      图片对象
         */
        public fun getBitmap(url: String): Bitmap? {
            if (url.startsWith("http")) {
                var bitmap: Bitmap? = null
                var conn: HttpURLConnection? = null
                try {
                    conn = URL(url).openConnection() as HttpURLConnection
                    val len = conn.contentLength
                    conn.connect()
                    val inputStream = conn.inputStream
                    // Content length is -1 when the server does not send it
                    val bufferedInputStream = if (len > 0) BufferedInputStream(inputStream, len) else BufferedInputStream(inputStream)
                    bitmap = BitmapFactory.decodeStream(bufferedInputStream)
                    bufferedInputStream.close()
                    inputStream.close()
                } catch (e: Exception) {
                    console.log(e.toString())
                    // If decoding succeeded and a later close threw, this returns the decoded
                    // bitmap instead of null.
                    return bitmap
                } finally {
                    // The finally block runs after both the normal return and the catch return, so
                    // the connection is released on either path.
                    conn?.disconnect()
                }
                return bitmap
            } else {
                // decodeFile returns null when the file is missing or cannot be decoded. This
                // branch has no catch and no logging.
                return BitmapFactory.decodeFile(url)
            }
        }

    }

}
