/*
 * Calls the "Xz" module's decompressFile and decompressToString through the React Native host, as
 * JS does. Inputs are compressed here with XZOutputStream into a temporary folder. Each call
 * returns a RecordingPromise, which must settle within 10 seconds. Success is checked by its value
 * and failure by its error code.
 */
package com.musicapp.lyra

import com.facebook.react.bridge.RecordingPromise
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

/** The "Xz" module, called as the JS side calls it through the React Native host. */
@RunWith(RobolectricTestRunner::class)
class XzModuleTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * JUnit builds a new instance per test, so each test creates its own React context before
   * calling the module.
   */
  private val manager = (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.reactInstanceManager
    .also { it.createReactContext() }

  private fun call(method: String, vararg args: Any): RecordingPromise =
    (manager.callMethod("Xz", method, *args) as RecordingPromise).also { assertTrue(it.await(10_000)) }

  /**
   * A new temporary file holding data compressed with default LZMA2 options.
   */
  private fun xzFile(data: ByteArray): File =
    folder.newFile().also { f -> XZOutputStream(f.outputStream(), LZMA2Options()).use { it.write(data) } }

  @Test
  fun decompressesFileAndString() {
    // Seeded random bytes barely compress, while the repeated text compresses well, so the stream
    // holds both kinds of data.
    val data = Random(4).nextBytes(100_000) + "repeat ".repeat(20_000).toByteArray()
    val output = File(folder.root, "out.bin")
    val file = call("decompressFile", xzFile(data).path, output.path)
    // decompressFile resolves with the output path it was given.
    assertEquals(output.path, file.value)
    assertArrayEquals(data, output.readBytes())

    val text = "Grüße 🎵\n".repeat(1000)
    assertEquals(text, call("decompressToString", xzFile(text.toByteArray()).path).value)
  }

  @Test
  fun rejectsNonXzAndMissingInput() {
    val plain = folder.newFile().apply { writeText("not xz") }
    assertEquals("XZ_ERROR", call("decompressFile", plain.path, File(folder.root, "o").path).errorCode)
    assertEquals("XZ_ERROR", call("decompressToString", File(folder.root, "missing.xz").path).errorCode)
    // Keeps only the first 2000 bytes of the compressed file, so the stream ends partway through.
    val truncated = xzFile(Random(1).nextBytes(5000)).let { f -> f.apply { writeBytes(readBytes().copyOf(2000)) } }
    assertEquals("XZ_ERROR", call("decompressToString", truncated.path).errorCode)
  }
}
