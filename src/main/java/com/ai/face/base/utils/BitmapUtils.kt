/*
 * Converts RGBA byte buffers into ARGB_8888 bitmaps, loads bitmaps from app assets, pads a bitmap
 * onto a white square canvas and writes bitmaps to disk as JPEG. createBitmap2 hands its bytes to
 * writeArgbPixels to repack them in parallel, then copies the result into the bitmap. The asset
 * and save helpers catch their errors and log them instead of throwing.
 */
package com.ai.face.base.utils

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

abstract class BitmapUtils {
    companion object {

        /**
         * The byte array must hold at least width × height × 4 bytes in RGBA order. For example, a
         * 2×2 image needs 16 bytes, which give 4 packed pixels; a shorter array leaves too few
         * pixels for setPixels.
         */
        fun createBitmap2(width: Int, height: Int, bytes: ByteArray): Bitmap {
            val newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val pixels = IntArray(bytes.size / 4)
            bytes.writeArgbPixels(pixels)
            newBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return newBitmap
        }

        /**
         * 把每4个字节（RGBA）转成一个ARGB像素，写入 dest
         */
        fun ByteArray.writeArgbPixels(dest: IntArray) {
            val bytes = this
            // Blocks the caller until every chunk finishes. Each chunk of 1024 indices runs as its
            // own coroutine on the Default pool, so 2500 pixels give chunks of 1024, 1024 and 452.
            // The chunks write disjoint indices of dest, so they need no locking.
            runBlocking(Dispatchers.Default) {
                // 分块处理
                val chunks = dest.indices.chunked(1024)

                chunks.map { chunk ->
                    async {
                        for (i in chunk) {
                            val index = i * 4
                            // Pixel i reads bytes 4i to 4i+3, so R=0x10, G=0x20, B=0x30, A=0xFF
                            // packs to 0xFF102030. Masking with 0xFF stops bytes above 0x7F from
                            // sign-extending.
                            dest[i] =
                                (bytes[index + 3].toInt() and 0xFF shl 24) or             // Alpha
                                        (bytes[index].toInt() and 0xFF shl 16) or             // Red
                                        (bytes[index + 1].toInt() and 0xFF shl 8) or          // Green
                                        (bytes[index + 2].toInt() and 0xFF)                   // Blue
                        }
                    }
                }.awaitAll()
            }
        }

        /**
         * Returns null when the asset cannot be opened or cannot be decoded.
         */
        fun getBitmapFromAssert(thisContext: Context, name: String): Bitmap? {
            var image: Bitmap? = null
            try {
                val am: AssetManager = thisContext.assets
                val `is`: InputStream = am.open(name)
                image = BitmapFactory.decodeStream(`is`)
                `is`.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return image
        }

        fun padToSquare(bitmap: Bitmap): Bitmap {
            var maxWithAndHeight = if (bitmap.width > bitmap.height) {
                bitmap.width
            } else {
                bitmap.height
            }
            maxWithAndHeight += 20

            //扩图：边长为较长边 + 20
            val output = Bitmap.createBitmap(maxWithAndHeight, maxWithAndHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint()
            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = Color.WHITE

            // Centers the image, so a 100×60 input gives a 120×120 canvas drawn at (10, 30). Odd
            // differences round down, leaving the extra pixel on the right or bottom.
            canvas.drawBitmap(bitmap, ((maxWithAndHeight - bitmap.width) / 2).toFloat(), ((maxWithAndHeight - bitmap.height) / 2).toFloat(), paint)

            // DST_ATOP with a full-canvas white rectangle keeps the image on top and fills the
            // transparent margins, and any transparent image pixels, with white.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
            canvas.drawRect(0f, 0f, maxWithAndHeight.toFloat(), maxWithAndHeight.toFloat(), paint)
            return output
        }

        fun saveBitmap(mBitmap: Bitmap, filePathName: String) {
            try {
                val f = File(filePathName)
                if (!f.exists()) {
                    f.delete()
                }
                FileOutputStream(f).use { out -> //路径为全路径名 含文件名
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.flush()
                }
            } catch (e: java.lang.Exception) {
                // Any exception, such as a missing parent directory, is logged and swallowed, so
                // callers get no failure signal.
                Log.e("Save Base Image", "保存图片错误，Save Error： $e")
            }
        }
    }
}
