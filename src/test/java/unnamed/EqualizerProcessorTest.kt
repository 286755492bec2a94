package unnamed

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The equalizer as a Media3 player drives it: configure, flush, then stereo buffers in and out. */
@RunWith(RobolectricTestRunner::class)
class EqualizerProcessorTest {
  private val rate = 44100

  private fun tones(vararg parts: Pair<Double, Double>) = { n: Int ->
    parts.sumOf { (hz, level) -> level * sin(2 * PI * hz * n / rate) }
  }

  /** Feeds 30 buffers of 1024 stereo frames of the signal; returns the left channel that comes out. */
  private fun process(eq: EqualizerProcessor, encoding: Int, signal: (Int) -> Double, then: EqualizerProcessor.() -> Unit = {}): DoubleArray {
    assertEquals(encoding, eq.configure(AudioFormat(rate, 2, encoding)).encoding)
    eq.flush()
    eq.then()
    val out = ArrayList<Double>()
    for (b in 0 until 30) {
      val bytes = if (encoding == C.ENCODING_PCM_16BIT) 2 else 4
      val input = ByteBuffer.allocateDirect(1024 * 2 * bytes).order(ByteOrder.nativeOrder())
      for (n in b * 1024 until (b + 1) * 1024) repeat(2) {
        if (bytes == 2) input.putShort((signal(n) * 32768).toInt().toShort()) else input.putFloat(signal(n).toFloat())
      }
      input.flip()
      eq.queueInput(input)
      val output = eq.output
      while (output.hasRemaining()) {
        val frame = DoubleArray(2) { if (bytes == 2) output.short / 32768.0 else output.float.toDouble() }
        out += frame[0]
      }
    }
    return out.toDoubleArray()
  }

  /** Amplitude of one tone over the last 0.1 s (a whole number of its cycles). */
  private fun level(out: DoubleArray, hz: Double): Double {
    val from = out.size - rate / 10
    var re = 0.0
    var im = 0.0
    for (n in from until out.size) {
      re += out[n] * cos(2 * PI * hz * n / rate)
      im += out[n] * sin(2 * PI * hz * n / rate)
    }
    return 2 * hypot(re, im) / (out.size - from)
  }

  @Test
  fun flatSettingsPassAudioThroughAfterTheLimiterDelay() {
    val signal = tones(1000.0 to 0.3, 60.0 to 0.2)
    val out = process(EqualizerProcessor().apply { setEqualizerEnabled(true); setGainsDb(List(8) { 0 }) },
      C.ENCODING_PCM_16BIT, signal)
    val delay = 66 // 1.5 ms look-ahead at 44.1 kHz
    val expected = DoubleArray(out.size) { n -> if (n < delay) 0.0 else (signal(n - delay) * 32768).toInt() / 32768.0 }
    assertArrayEquals(expected, out, 0.0)
  }

  @Test
  fun boostedBandRaisesItsToneOnly() {
    val eq = EqualizerProcessor().apply { setEqualizerEnabled(true); setBandGain(3, 12f) }
    val out = process(eq, C.ENCODING_PCM_16BIT, tones(1000.0 to 0.05, 60.0 to 0.1))
    assertEquals(0.05 * 3.981, level(out, 1000.0), 0.002) // +12 dB at the 1 kHz band's centre
    assertEquals(0.1, level(out, 60.0), 0.003)
  }

  @Test
  fun bassAndTrebleSwitchedOnAfterConfigureShapeTheSound() {
    val bass = process(EqualizerProcessor(), C.ENCODING_PCM_FLOAT, tones(60.0 to 0.02)) { setBassEnabled(true) }
    val treble = process(EqualizerProcessor(), C.ENCODING_PCM_FLOAT, tones(10000.0 to 0.02)) { setTrebleEnabled(true) }
    assertEquals(0.02 * 5.62, level(bass, 60.0), 0.003) // the 150 Hz shelf at its default +15 dB
    assertEquals(0.02 * 1.78, level(treble, 10000.0), 0.002) // the 3 kHz shelf at its default +5 dB
  }

  @Test
  fun limiterKeepsPeaksUnderItsCeiling() {
    val out = process(EqualizerProcessor(), C.ENCODING_PCM_FLOAT, tones(1000.0 to 1.5))
    // The ceiling is 0.794 (-2 dB); its gain glides toward it over the look-ahead, so peaks stay within 0.25 dB.
    val peak = out.drop(2048).maxOf { abs(it) }
    assertTrue("peak $peak", peak < 0.794 * 1.03 && peak > 0.75)
  }

  @Test
  fun refusesOtherEncodings() {
    val eq = EqualizerProcessor()
    assertEquals(AudioFormat.NOT_SET, eq.configure(AudioFormat(rate, 2, C.ENCODING_PCM_24BIT)))
    assertFalse(eq.isActive)
  }
}
