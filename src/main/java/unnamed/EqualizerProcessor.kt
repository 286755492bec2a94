/*
 * Applies a chain of effects to Media3 PCM audio: an eight-band peaking equalizer, a bass low
 * shelf, a paired low/high shelf "treble" stage, mid-side widening with allpass diffusion, a DC
 * blocker and a lookahead peak limiter that runs on every buffer. The setters compute target
 * biquad coefficients. queueInput moves the live coefficients toward those targets once per
 * buffer, then hands the bytes to the 16-bit or float path. That path converts the samples to
 * per-channel double arrays, runs the enabled stages in a fixed order and writes them back.
 * onConfigure must run for a format before buffers arrive, because it sizes every per-channel
 * history and the limiter delay lines and rebuilds the coefficients for the sample rate.
 */
package unnamed

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Live coefficients, filter histories and limiter state are written only from onConfigure and
 * queueInput. The setters write the volatile flags and amounts, gainsDb and the target coefficient
 * arrays.
 */
class EqualizerProcessor : BaseAudioProcessor() {

    companion object {
        // Center frequencies of the eight peaking bands
        private val BAND_CENTERS_HZ = floatArrayOf(
            60f,
            150f,
            400f,
            1000f,
            2500f,
            6000f,
            12000f,
            16000f
        )

        // Break frequencies of the first-order allpass chains for the left and right diffusion paths
        private val ALLPASS_FREQS_A = doubleArrayOf(250.0, 630.0, 1500.0, 3200.0, 7500.0)
        private val ALLPASS_FREQS_B = doubleArrayOf(160.0, 420.0, 1000.0, 2200.0, 5000.0, 9500.0)

        // Identity biquad: b0=1, b1=0, b2=0, a1=0, a2=0
        private val IDENTITY_COEFFS = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 0.0)

        /**
         * Returns the stored array itself, unlike getGainsDb, which returns a copy.
         */
        fun getBandCenters(): FloatArray = BAND_CENTERS_HZ

        // RBJ cookbook high shelf, normalized by a0
        fun highShelfCoefficients(freq: Double, gainDb: Double, q: Double, sampleRate: Double): DoubleArray {
            // Gains within 0.01 dB of zero give a fresh identity copy, because smoothArray later
            // mutates live coefficient arrays in place.
            if (abs(gainDb) < 0.01) return IDENTITY_COEFFS.copyOf()
            // A is the square root of the linear shelf gain: 6 dB gives A = 10^0.15 ≈ 1.413, and
            // the shelf level is A² ≈ 2.0.
            val a = 10.0.pow(gainDb / 40.0)
            // Normalized angular frequency: 3000 Hz at 44100 Hz gives about 0.427 rad.
            val omega = 2.0 * PI * freq / sampleRate
            val cosW = cos(omega)
            val alpha = sin(omega) / (2.0 * q)
            val sqrtAAlpha = 2.0 * sqrt(a) * alpha
            val aPlusOneCosW = (a + 1.0) * cosW
            val aMinusOneCosW = (a - 1.0) * cosW
            var b0 = a * ((a + 1.0) + aMinusOneCosW + sqrtAAlpha)
            var b1 = -2.0 * a * ((a - 1.0) + aPlusOneCosW)
            var b2 = a * ((a + 1.0) + aMinusOneCosW - sqrtAAlpha)
            val a0 = (a + 1.0) - aMinusOneCosW + sqrtAAlpha
            var a1 = 2.0 * ((a - 1.0) - aPlusOneCosW)
            var a2 = (a + 1.0) - aMinusOneCosW - sqrtAAlpha
            // After dividing by a0 the result holds [b0, b1, b2, a1, a2] with an implied a0 of 1,
            // which is the layout applyBiquad reads.
            b0 /= a0
            b1 /= a0
            b2 /= a0
            a1 /= a0
            a2 /= a0
            return doubleArrayOf(b0, b1, b2, a1, a2)
        }

        // RBJ cookbook low shelf, normalized by a0
        fun lowShelfCoefficients(freq: Double, gainDb: Double, q: Double, sampleRate: Double): DoubleArray {
            // Same structure as the high shelf, with the signs of the cosine terms swapped, so the
            // gain applies below freq instead of above it.
            if (abs(gainDb) < 0.01) return IDENTITY_COEFFS.copyOf()
            val a = 10.0.pow(gainDb / 40.0)
            val omega = 2.0 * PI * freq / sampleRate
            val cosW = cos(omega)
            val alpha = sin(omega) / (2.0 * q)
            val sqrtAAlpha = 2.0 * sqrt(a) * alpha
            val aPlusOneCosW = (a + 1.0) * cosW
            val aMinusOneCosW = (a - 1.0) * cosW
            var b0 = a * ((a + 1.0) - aMinusOneCosW + sqrtAAlpha)
            var b1 = 2.0 * a * ((a - 1.0) - aPlusOneCosW)
            var b2 = a * ((a + 1.0) - aMinusOneCosW - sqrtAAlpha)
            val a0 = (a + 1.0) + aMinusOneCosW + sqrtAAlpha
            var a1 = -2.0 * ((a - 1.0) + aPlusOneCosW)
            var a2 = (a + 1.0) + aMinusOneCosW - sqrtAAlpha
            b0 /= a0
            b1 /= a0
            b2 /= a0
            a1 /= a0
            a2 /= a0
            return doubleArrayOf(b0, b1, b2, a1, a2)
        }

        /**
         * Peaking filter whose response at freq equals A², for example +6 dB there for gainDb = 6.
         * Every caller passes q = 1.4.
         */
        fun peakingCoefficients(freq: Double, gainDb: Double, q: Double, sampleRate: Double): DoubleArray {
            if (abs(gainDb) < 0.01) return IDENTITY_COEFFS.copyOf()
            val a = 10.0.pow(gainDb / 40.0)
            val omega = 2.0 * PI * freq / sampleRate
            val sinO = sin(omega)
            val cosO = cos(omega)
            val alpha = sinO / (2.0 * q)
            var b0 = 1.0 + alpha * a
            var b1 = -2.0 * cosO
            var b2 = 1.0 - alpha * a
            // Boosts put A into the numerator's alpha term and cuts put it into the denominator's,
            // so a gain of −g dB exactly inverts +g dB.
            val a0 = 1.0 + alpha / a
            var a1 = -2.0 * cosO
            var a2 = 1.0 - alpha / a
            b0 /= a0
            b1 /= a0
            b2 /= a0
            a1 /= a0
            a2 /= a0
            return doubleArrayOf(b0, b1, b2, a1, a2)
        }
    }

    /**
     * The enabled flags decide which stages run on a buffer. eqActive only decides whether the
     * equalizer by itself keeps the processor out of its idle state.
     */
    @Volatile
    private var eqEnabled = false
    @Volatile
    private var bassEnabled = false
    @Volatile
    private var trebleEnabled = false
    @Volatile
    private var crossfeedEnabled = false

    /**
     * Recomputed by the gain setters: true when any stored gain is nonzero. A gain of 0.005 dB
     * counts as active even though its coefficients are identity.
     */
    @Volatile
    private var eqActive = false

    /**
     * Clamped to ±12 dB and kept across reconfiguration, so onConfigure can rebuild the band
     * filters from these values.
     */
    private val gainsDb = FloatArray(BAND_CENTERS_HZ.size)
    @Volatile
    private var bassAmount = 0.5f
    @Volatile
    private var trebleAmount = 0.5f
    @Volatile
    private var crossfeedAmount = 0.5f
    /**
     * Used by the setters before the first onConfigure. onConfigure then rebuilds every
     * coefficient for the real rate.
     */
    private var sampleRate = 44100.0
    private var channelCount = 2

    /**
     * eqCoeffs are the coefficients in use and eqTargetCoeffs the ones the setters ask for. The
     * live set moves toward the targets once per processed buffer.
     */
    private var eqCoeffs: Array<DoubleArray> = Array(BAND_CENTERS_HZ.size) { IDENTITY_COEFFS.copyOf() }
    private var eqTargetCoeffs: Array<DoubleArray> = Array(BAND_CENTERS_HZ.size) { IDENTITY_COEFFS.copyOf() }
    // Biquad state per band and channel: [band][channel] = {s1, s2}
    private var eqHistories: Array<Array<DoubleArray>> = Array(BAND_CENTERS_HZ.size) { Array(2) { doubleArrayOf(0.0, 0.0) } }

    private var bassCoeffs: DoubleArray = IDENTITY_COEFFS.copyOf()
    private var bassTargetCoeffs: DoubleArray = IDENTITY_COEFFS.copyOf()
    /**
     * Holds two channels until onConfigure resizes it to the stream's channel count.
     */
    private var bassHistories: Array<DoubleArray> = Array(2) { doubleArrayOf(0.0, 0.0) }

    private var lowShelfCoeffs: DoubleArray = IDENTITY_COEFFS.copyOf()
    private var lowShelfTarget: DoubleArray = IDENTITY_COEFFS.copyOf()
    private var highShelfCoeffs: DoubleArray = IDENTITY_COEFFS.copyOf()
    private var highShelfTarget: DoubleArray = IDENTITY_COEFFS.copyOf()
    private var lowShelfHistories: Array<DoubleArray> = Array(2) { doubleArrayOf(0.0, 0.0) }
    private var highShelfHistories: Array<DoubleArray> = Array(2) { doubleArrayOf(0.0, 0.0) }

    // First-order allpass coefficients for diffusion network
    private var allpassCoeffsA = DoubleArray(0)
    private var allpassCoeffsB = DoubleArray(0)
    // Per-stage state of the left (A) and right (B) chains: {x[n-1], y[n-1]}
    private var allpassHistoriesA: Array<DoubleArray> = Array(0) { DoubleArray(0) }
    private var allpassHistoriesB: Array<DoubleArray> = Array(0) { DoubleArray(0) }

    // Per-channel DC blocker state
    private var dcPrevIn = DoubleArray(2)
    private var dcPrevOut = DoubleArray(2)

    // Lookahead peak limiter
    private var limiterBuffers: Array<DoubleArray> = Array(2) { DoubleArray(0) }
    /**
     * Lookahead length in frames. It stays 0 until onConfigure, and while it is 0 applyLimiter
     * returns early and passes the audio through undelayed.
     */
    private var bufferSize = 0
    /**
     * One circular position shared by all channels, so the limiter delay lines stay frame-aligned.
     */
    private var writeIndex = 0
    /**
     * Carried across buffers, so a gain reduction continues smoothly into the next buffer.
     */
    private var limiterGain = 1.0
    private var attackCoeff = 0.0
    private var releaseCoeff = 0.0

    /**
     * Frames still left in the post-effect tail. Zero means no tail is running.
     */
    private var idleSamples = 0

    // One-pole smoothing of coefficients toward their targets, applied once per buffer
    private fun smoothArray(a: DoubleArray, b: DoubleArray) {
        // Each call closes 0.8% of the remaining gap. After 100 buffers the gap is 0.992^100 ≈ 45%
        // of its starting size, so glide time depends on buffer length.
        val k = 0.008
        for (i in a.indices) {
            a[i] += (b[i] - a[i]) * k
        }
    }

    private fun smoothMatrix(a: Array<DoubleArray>, b: Array<DoubleArray>) {
        for (i in a.indices) smoothArray(a[i], b[i])
    }

    /**
     * One-pole DC blocker, y = x − x[n−1] + r·y[n−1]. A constant input decays toward zero, roughly
     * a 3.5 Hz corner at 44100 Hz. State is saved per channel, so buffers join seamlessly.
     */
    private fun removeDcOffset(data: DoubleArray, frames: Int, ch: Int) {
        val r = 0.9995
        var x = dcPrevIn[ch]
        var y = dcPrevOut[ch]
        for (n in 0 until frames) {
            val curr = data[n]
            y = r * y + (curr - x)
            x = curr
            data[n] = y
        }
        dcPrevIn[ch] = x
        dcPrevOut[ch] = y
    }

    /**
     * Each frame's gain comes from the newest incoming frame but is applied to the frame stored
     * bufferSize frames earlier. Gain reduction therefore starts before a peak reaches the output.
     * All channels share one gain, which keeps the stereo balance.
     */
    private fun applyLimiter(data: Array<DoubleArray>, channels: Int, frames: Int) {
        // If there are fewer delay lines than channels, the audio passes through unchanged.
        if (bufferSize <= 0 || channels <= 0 || limiterBuffers.size < channels) return
        val maxPeak = 0.794 // -2 dB headroom

        val attack = attackCoeff
        val release = releaseCoeff
        var wIndex = writeIndex
        var gain = limiterGain

        for (f in 0 until frames) {
            var peak = 0.0
            for (ch in 0 until channels) {
                peak = max(peak, abs(data[ch][f]))
            }

            // A peak of 1.0 gives a target of 0.794, and any peak up to 0.794 gives 1.0.
            val target = if (peak > maxPeak) maxPeak / peak else 1.0
            // A falling target uses the fast attack coefficient and a rising one the slow release.
            // At 44100 Hz these are about 0.044 and 0.00023 per frame.
            gain += (target - gain) * if (target < gain) attack else release

            for (ch in 0 until channels) {
                val buf = limiterBuffers[ch]
                // The slot is read before it is overwritten, so the output lags by exactly
                // bufferSize frames. The first bufferSize frames after onConfigure come out as
                // zeros.
                val delayed = buf[wIndex]
                buf[wIndex] = data[ch][f]
                data[ch][f] = delayed * gain
            }

            wIndex = if (wIndex + 1 >= bufferSize) 0 else wIndex + 1
        }

        writeIndex = wIndex
        limiterGain = gain
    }

    // Mid-side widening followed by allpass diffusion, mixed with the dry signal
    private fun applyAllpassDiffusion(l: DoubleArray, r: DoubleArray, frames: Int) {
        // At amount 0: spread 1, wet 0.5, dry 0.5. At 0.5: 1.75, 0.75, 0.25. At 1: 2.5, 1.0, 0.0.
        val amount = crossfeedAmount.toDouble()
        val spread = 1.0 + amount * 1.5
        val effect = 0.5 + amount * 0.5
        val dry = 1.0 - effect

        for (n in 0 until frames) {
            val mid = (l[n] + r[n]) * 0.5
            // At spread 1, mid ± side gives back l and r unchanged. Larger spread scales up only
            // the difference between the channels.
            val side = (l[n] - r[n]) * 0.5 * spread
            val outL = mid + side
            val outR = mid - side

            // Allpass chain: y = ax + x[n-1] - a*y[n-1]
            var xL = outL
            // The left chain has five stages and the right chain six, at different break
            // frequencies. Their phase responses differ while each stage has unit magnitude, which
            // decorrelates the two outputs.
            for (k in allpassCoeffsA.indices) {
                val a = allpassCoeffsA[k]
                val state = allpassHistoriesA[k]
                val y = a * xL + state[0] - a * state[1]
                state[0] = xL
                state[1] = y
                xL = y
            }
            val wetL = xL

            var xR = outR
            for (k in allpassCoeffsB.indices) {
                val a = allpassCoeffsB[k]
                val state = allpassHistoriesB[k]
                val y = a * xR + state[0] - a * state[1]
                state[0] = xR
                state[1] = y
                xR = y
            }
            val wetR = xR

            // The dry part uses the widened signal, not the original input.
            l[n] = outL * dry + wetL * effect
            r[n] = outR * dry + wetR * effect
        }
    }

    // Transposed Direct Form II biquad
    private fun applyBiquad(data: DoubleArray, frames: Int, coeffs: DoubleArray, hist: DoubleArray) {
        // Coefficients follow the [b0, b1, b2, a1, a2] layout from the companion builders, with a0
        // normalized to 1.
        val b0 = coeffs[0]
        val b1 = coeffs[1]
        val b2 = coeffs[2]
        val a1 = coeffs[3]
        val a2 = coeffs[4]

        var d1 = hist[0]
        var d2 = hist[1]

        for (n in 0 until frames) {
            val input = data[n]
            // d1 and d2 carry the delayed terms. The feedback subtracts a1 and a2, matching the
            // denominator 1 + a1·z⁻¹ + a2·z⁻².
            val output = b0 * input + d1
            d1 = b1 * input - a1 * output + d2
            d2 = b2 * input - a2 * output

            data[n] = output
        }

        // Flush tiny state values to zero before storing them to avoid denormals
        hist[0] = if (abs(d1) < 1e-15) 0.0 else d1
        hist[1] = if (abs(d2) < 1e-15) 0.0 else d2
    }

    /**
     * Zeros every filter and DC state but keeps array sizes. Limiter buffers and gain are left as
     * they are, so the output delay carries on unchanged.
     */
    private fun resetHistories() {
        for (h in eqHistories) {
            for (b in h) { b[0] = 0.0; b[1] = 0.0 }
        }
        for (b in bassHistories) { b[0] = 0.0; b[1] = 0.0 }
        for (b in lowShelfHistories) { b[0] = 0.0; b[1] = 0.0 }
        for (b in highShelfHistories) { b[0] = 0.0; b[1] = 0.0 }
        for (b in allpassHistoriesA) { b[0] = 0.0; b[1] = 0.0 }
        for (b in allpassHistoriesB) { b[0] = 0.0; b[1] = 0.0 }
        dcPrevIn.fill(0.0)
        dcPrevOut.fill(0.0)
    }

    /**
     * Samples are interleaved. For example, 4096 bytes in stereo is 1024 frames, read frame by
     * frame into one array per channel.
     */
    private fun processPcm16(inputBuffer: ByteBuffer, outputBuffer: ByteBuffer, channels: Int, remaining: Int, active: Boolean) {
        val frames = remaining / (channels * 2)
        val data = Array(channels) { DoubleArray(frames) }
        for (n in 0 until frames) {
            for (ch in 0 until channels) {
                // Dividing by 32768 maps −32768 to exactly −1.0 and 32767 to just under 1.0.
                data[ch][n] = inputBuffer.getShort() / 32768.0
            }
        }

        // Stage order: equalizer, bass, low then high shelf, diffusion, DC blocker. The limiter
        // after them runs even when active is false, so latency never changes as effects turn on
        // or off.
        if (active) {
            if (eqEnabled) {
                for (ch in 0 until channels) {
                    // The clamp makes any channel beyond the history array size share the last
                    // slot instead of indexing past the array.
                    val idx = ch.coerceAtMost(eqHistories[0].size - 1)
                    for (b in BAND_CENTERS_HZ.indices) {
                        applyBiquad(data[ch], frames, eqCoeffs[b], eqHistories[b][idx])
                    }
                }
            }
            if (bassEnabled) {
                for (ch in 0 until channels) {
                    val idx = ch.coerceAtMost(bassHistories.size - 1)
                    applyBiquad(data[ch], frames, bassCoeffs, bassHistories[idx])
                }
            }
            if (trebleEnabled) {
                for (ch in 0 until channels) {
                    val idx = ch.coerceAtMost(lowShelfHistories.size - 1)
                    applyBiquad(data[ch], frames, lowShelfCoeffs, lowShelfHistories[idx])
                    applyBiquad(data[ch], frames, highShelfCoeffs, highShelfHistories[idx])
                }
            }
            // Diffusion touches only the first two channels. Mono streams skip it.
            if (crossfeedEnabled && channels >= 2) {
                applyAllpassDiffusion(data[0], data[1], frames)
            }
            for (ch in 0 until channels) {
                val idx = ch.coerceAtMost(dcPrevIn.size - 1)
                removeDcOffset(data[ch], frames, idx)
            }
        }

        applyLimiter(data, channels, frames)

        for (n in 0 until frames) {
            for (ch in 0 until channels) {
                val scaled = data[ch][n] * 32768.0
                // Clamped before conversion, so 1.0 becomes 32767 instead of wrapping. toInt then
                // truncates toward zero.
                outputBuffer.putShort(scaled.coerceIn(-32768.0, 32767.0).toInt().toShort())
            }
        }
    }

    private fun processFloat(inputBuffer: ByteBuffer, outputBuffer: ByteBuffer, channels: Int, remaining: Int, active: Boolean) {
        // Float samples take 4 bytes each, so stereo uses 8 bytes per frame.
        val frames = remaining / (channels * 4)
        val data = Array(channels) { DoubleArray(frames) }
        for (n in 0 until frames) {
            for (ch in 0 until channels) {
                data[ch][n] = inputBuffer.getFloat().toDouble()
            }
        }

        if (active) {
            if (eqEnabled) {
                for (ch in 0 until channels) {
                    val idx = ch.coerceAtMost(eqHistories[0].size - 1)
                    for (b in BAND_CENTERS_HZ.indices) {
                        applyBiquad(data[ch], frames, eqCoeffs[b], eqHistories[b][idx])
                    }
                }
            }
            if (bassEnabled) {
                for (ch in 0 until channels) {
                    val idx = ch.coerceAtMost(bassHistories.size - 1)
                    applyBiquad(data[ch], frames, bassCoeffs, bassHistories[idx])
                }
            }
            if (trebleEnabled) {
                for (ch in 0 until channels) {
                    val idx = ch.coerceAtMost(lowShelfHistories.size - 1)
                    applyBiquad(data[ch], frames, lowShelfCoeffs, lowShelfHistories[idx])
                    applyBiquad(data[ch], frames, highShelfCoeffs, highShelfHistories[idx])
                }
            }
            if (crossfeedEnabled && channels >= 2) {
                applyAllpassDiffusion(data[0], data[1], frames)
            }
            for (ch in 0 until channels) {
                val idx = ch.coerceAtMost(dcPrevIn.size - 1)
                removeDcOffset(data[ch], frames, idx)
            }
        }

        applyLimiter(data, channels, frames)

        for (n in 0 until frames) {
            for (ch in 0 until channels) {
                // No clamp on this path. Peaks above the limiter ceiling pass only while the
                // limiter gain is still falling.
                outputBuffer.putFloat(data[ch][n].toFloat())
            }
        }
    }

    /**
     * Out-of-range indices are ignored. Coefficients use the current sampleRate, which is the
     * default until onConfigure.
     */
    fun setBandGain(index: Int, gainDb: Float) {
        if (index !in gainsDb.indices) return
        gainsDb[index] = gainDb.coerceIn(-12f, 12f)
        eqTargetCoeffs[index] = peakingCoefficients(BAND_CENTERS_HZ[index].toDouble(), gainsDb[index].toDouble(), 1.4, sampleRate)
        eqActive = gainsDb.any { it != 0f }
    }

    fun setBassEnabled(enabled: Boolean) {
        bassEnabled = enabled
    }

    fun setTrebleEnabled(enabled: Boolean) {
        trebleEnabled = enabled
    }

    fun setCrossfeedEnabled(enabled: Boolean) {
        crossfeedEnabled = enabled
    }

    /**
     * Amount maps linearly to a 150 Hz shelf: 0 gives 6 dB, 0.5 gives 15 dB and 1 gives 24 dB.
     */
    fun setBassAmount(amount: Float) {
        bassAmount = amount.coerceIn(0f, 1f)
        val gainDb = 6.0 + bassAmount * 18.0
        bassTargetCoeffs = lowShelfCoefficients(150.0, gainDb, 0.8, sampleRate)
    }

    /**
     * At amount 0.5 the 200 Hz low shelf gets 7.5 dB and the 3000 Hz high shelf 5 dB. At 0 both
     * are identity.
     */
    fun setTrebleAmount(amount: Float) {
        trebleAmount = amount.coerceIn(0f, 1f)
        val lowGain = 15.0 * trebleAmount
        val highGain = 10.0 * trebleAmount
        lowShelfTarget = lowShelfCoefficients(200.0, lowGain, 0.7, sampleRate)
        highShelfTarget = highShelfCoefficients(3000.0, highGain, 0.7, sampleRate)
    }

    /**
     * Read directly by the diffusion on each buffer, with no coefficient glide.
     */
    fun setCrossfeedAmount(amount: Float) {
        crossfeedAmount = amount.coerceIn(0f, 1f)
    }

    /**
     * Returning NOT_SET declines any other encoding.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only 16-bit PCM and float PCM are handled
        val encoding = inputAudioFormat.encoding
        if (encoding != C.ENCODING_PCM_16BIT && encoding != C.ENCODING_PCM_FLOAT) {
            return AudioProcessor.AudioFormat.NOT_SET
        }

        sampleRate = inputAudioFormat.sampleRate.toDouble()
        channelCount = inputAudioFormat.channelCount

        // Rebuild all filter coefficients for the new sampleRate
        for (i in BAND_CENTERS_HZ.indices) {
            eqTargetCoeffs[i] = peakingCoefficients(BAND_CENTERS_HZ[i].toDouble(), gainsDb[i].toDouble(), 1.4, sampleRate)
            // Live coefficients take the targets at once, because values computed for the old rate
            // would be wrong at the new one.
            eqCoeffs[i] = eqTargetCoeffs[i].copyOf()
        }
        eqHistories = Array(BAND_CENTERS_HZ.size) { Array(channelCount) { doubleArrayOf(0.0, 0.0) } }

        bassTargetCoeffs = lowShelfCoefficients(150.0, 6.0 + bassAmount * 18.0, 0.8, sampleRate)
        bassCoeffs = bassTargetCoeffs.copyOf()
        bassHistories = Array(channelCount) { doubleArrayOf(0.0, 0.0) }

        lowShelfTarget = lowShelfCoefficients(200.0, trebleAmount * 15.0, 0.7, sampleRate)
        highShelfTarget = highShelfCoefficients(3000.0, trebleAmount * 10.0, 0.7, sampleRate)
        lowShelfCoeffs = lowShelfTarget.copyOf()
        highShelfCoeffs = highShelfTarget.copyOf()
        lowShelfHistories = Array(channelCount) { doubleArrayOf(0.0, 0.0) }
        highShelfHistories = Array(channelCount) { doubleArrayOf(0.0, 0.0) }

        allpassCoeffsA = DoubleArray(ALLPASS_FREQS_A.size) { i ->
            val fc = ALLPASS_FREQS_A[i]
            // For fc = 1000 at 44100 Hz, g ≈ 0.0714 and the coefficient is about 0.867. Any fc
            // below the Nyquist frequency keeps it between −1 and 1.
            val g = tan(fc * PI / sampleRate)
            (1.0 - g) / (g + 1.0)
        }
        allpassCoeffsB = DoubleArray(ALLPASS_FREQS_B.size) { i ->
            val fc = ALLPASS_FREQS_B[i]
            val g = tan(fc * PI / sampleRate)
            (1.0 - g) / (g + 1.0)
        }
        allpassHistoriesA = Array(ALLPASS_FREQS_A.size) { doubleArrayOf(0.0, 0.0) }
        allpassHistoriesB = Array(ALLPASS_FREQS_B.size) { doubleArrayOf(0.0, 0.0) }

        dcPrevIn = DoubleArray(channelCount)
        dcPrevOut = DoubleArray(channelCount)

        // At 44100 Hz this gives 66 frames (1.5 ms). The 32-frame floor only applies at rates
        // below about 21.3 kHz.
        bufferSize = max(32, (sampleRate * 0.0015).toInt())
        limiterBuffers = Array(channelCount) { DoubleArray(bufferSize) }
        writeIndex = 0
        limiterGain = 1.0

        // Attack settles within the lookahead window; release time constant of 100 ms
        attackCoeff = 1.0 - exp(-3.0 / bufferSize)
        // Release uses a 100 ms time constant, set by sampleRate × 0.1.
        releaseCoeff = 1.0 - exp(-1.0 / (sampleRate * 0.1))

        idleSamples = 0

        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val channels = channelCount
        val remaining = inputBuffer.remaining()
        // Output is sized to the whole input. The format paths write one output sample for each
        // sample they read.
        val outputBuffer = replaceOutputBuffer(remaining)

        // An enabled equalizer with all gains at zero does not count as active by itself.
        val activeBuffers = (eqEnabled && eqActive) || bassEnabled || trebleEnabled || crossfeedEnabled

        // Keep processing for a 100 ms tail after all effects turn off, then clear filter state
        val processDsp: Boolean
        if (activeBuffers) {
            // Each active buffer reloads the tail, 4410 frames at 44100 Hz. With 1024-frame
            // buffers, the fifth idle buffer ends the tail and is not processed.
            idleSamples = (sampleRate * 0.1).toInt()
            processDsp = true
        } else if (idleSamples > 0) {
            // Converts the buffer's byte length to frames, so the tail counts down in frames for
            // either encoding.
            val bytesPerSample = if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) 2 else 4
            val frames = remaining / (bytesPerSample * channels)
            idleSamples -= frames
            if (idleSamples <= 0) {
                idleSamples = 0
                resetHistories()
                // An enabled EQ glides toward identity during the tail; it takes its targets now.
                if (eqEnabled) for (i in eqCoeffs.indices) eqCoeffs[i] = eqTargetCoeffs[i].copyOf()
                processDsp = false
            } else {
                processDsp = true
            }
        } else {
            processDsp = false
        }

        // Only enabled stages move toward their targets. A disabled stage keeps its last live
        // coefficients and resumes gliding from them once enabled.
        if (processDsp) {
            if (eqEnabled) smoothMatrix(eqCoeffs, eqTargetCoeffs)
            if (bassEnabled) smoothArray(bassCoeffs, bassTargetCoeffs)
            if (trebleEnabled) {
                smoothArray(lowShelfCoeffs, lowShelfTarget)
                smoothArray(highShelfCoeffs, highShelfTarget)
            }
        }

        // The branches cover only the two encodings onConfigure accepts.
        when (inputAudioFormat.encoding) {
            C.ENCODING_PCM_16BIT -> processPcm16(inputBuffer, outputBuffer, channels, remaining, processDsp)
            C.ENCODING_PCM_FLOAT -> processFloat(inputBuffer, outputBuffer, channels, remaining, processDsp)
        }

        // Makes the written samples readable by the next processor.
        outputBuffer.flip()
    }

    /**
     * Returns a copy, so callers cannot change the stored gains.
     */
    fun getGainsDb(): FloatArray = gainsDb.copyOf()

    fun isEqualizerEnabled(): Boolean = eqEnabled

    /**
     * Clears gains and makes the equalizer inactive. The idle tail can then end once every other
     * effect is off too.
     */
    fun resetGains() {
        for (i in gainsDb.indices) {
            gainsDb[i] = 0f
            // Only the targets are reset. The live coefficients glide to identity while processing
            // continues and take it when the idle tail ends.
            eqTargetCoeffs[i] = IDENTITY_COEFFS.copyOf()
        }
        eqActive = false
    }

    fun setEqualizerEnabled(enabled: Boolean) {
        eqEnabled = enabled
    }

    /**
     * Missing entries leave the remaining bands unchanged, and extra entries are ignored. Each
     * value is converted to Float and clamped to ±12 dB.
     */
    fun setGainsDb(gains: List<Number>) {
        val count = minOf(gains.size, gainsDb.size)
        for (i in 0 until count) {
            gainsDb[i] = gains[i].toFloat().coerceIn(-12f, 12f)
            eqTargetCoeffs[i] = peakingCoefficients(BAND_CENTERS_HZ[i].toDouble(), gainsDb[i].toDouble(), 1.4, sampleRate)
        }
        eqActive = gainsDb.any { it != 0f }
    }
}
