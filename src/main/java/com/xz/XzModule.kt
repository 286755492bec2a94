/*
 * Decompresses an XZ file for JavaScript, either into another file or into a UTF-8 string, on the
 * IO dispatcher. Each call settles its Promise from inside that coroutine, with the output path or
 * the text on success. Any Exception from opening, decoding or writing rejects the Promise with
 * code XZ_ERROR.
 */
package com.xz

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.tukaani.xz.XZInputStream

@ReactModule(name = XzModule.NAME)
class XzModule(reactContext: ReactApplicationContext) :
  NativeXzSpec(reactContext) {

  override fun getName() = NAME

  override fun decompressFile(inputPath: String, outputPath: String, promise: Promise) {
    Log.d(TAG, "decompressFile called, input: $inputPath, output: $outputPath")
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val inputFile = File(inputPath)
        val outputFile = File(outputPath)

        Log.d(TAG, "Reading compressed file, size: ${inputFile.length()} bytes")

        // The nested use blocks close the output, the decoder and the input in reverse order even
        // when a read throws. outputStream() creates or truncates the target file.
        inputFile.inputStream().use { fileIn ->
          XZInputStream(fileIn).use { xzIn ->
            outputFile.outputStream().use { fileOut ->
              val buffer = ByteArray(8192)
              var bytesRead: Int
              var totalDecompressed = 0L

              // Each read returns up to 8192 bytes, or -1 at the end of the stream. Only bytesRead
              // bytes are written, so a last chunk of 300 bytes writes just 300.
              while (xzIn.read(buffer).also { bytesRead = it } != -1) {
                fileOut.write(buffer, 0, bytesRead)
                totalDecompressed += bytesRead
              }

              Log.d(TAG, "Decompressed size: $totalDecompressed bytes")
            }
          }
        }

        Log.d(TAG, "Written to output file")
        promise.resolve(outputPath)
      } catch (e: Exception) {
        Log.e(TAG, "Error: ${e.message}", e)
        promise.reject("XZ_ERROR", "Failed to decompress XZ file: ${e.message}", e)
      }
    }
  }

  override fun decompressToString(inputPath: String, promise: Promise) {
    Log.d(TAG, "decompressToString called, input: $inputPath")
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val inputFile = File(inputPath)
        Log.d(TAG, "Reading compressed file, size: ${inputFile.length()} bytes")
        // The whole decompressed payload stays in memory until it is converted.
        val outStream = ByteArrayOutputStream()

        inputFile.inputStream().use { fileIn ->
          XZInputStream(fileIn).use { xzIn ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (xzIn.read(buffer).also { bytesRead = it } != -1) {
              outStream.write(buffer, 0, bytesRead)
            }
            Log.d(TAG, "Decompressed size: ${outStream.size()} bytes")
          }
        }

        // The bytes are decoded only after all of them are collected, so a multi-byte character
        // split across two reads still decodes correctly.
        val result = outStream.toString("UTF-8")
        Log.d(TAG, "String length: ${result.length} characters")
        promise.resolve(result)
      } catch (e: Exception) {
        Log.e(TAG, "Error: ${e.message}", e)
        promise.reject("XZ_ERROR", "Failed to decompress XZ file: ${e.message}", e)
      }
    }
  }

  companion object {
    const val NAME = "Xz"
    private const val TAG = "XzNative"
  }
}
