/*
 * Serializes and deserializes a paywall scroll configuration with kotlinx.serialization through a
 * hand-written serializer. serialize places writeSelf between beginStructure and endStructure.
 * writeSelf skips any element that holds its constructor default unless the format asks for
 * defaults. deserialize reads the elements either all in order or by index until DECODE_DONE, and
 * records in a bit mask which ones appeared. Every absent element then gets the same default the
 * constructor declares. Indices 0 to 4 must stay aligned across the descriptor, childSerializers,
 * writeSelf and both decode paths.
 */
@file:OptIn(InternalSerializationApi::class)

package io.beltefen.purchases

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * Scroll configuration of a paywall: mode, snapping, auto-paging interval, speed and indicator.
 */
@Serializable(with = PaywallScroll.Companion.PaywallScrollSerializer::class)
data class PaywallScroll(
    val mode: String = "none",
    val snap: Boolean? = null,
    val autoPageMs: Int? = null,
    val speed: Double? = null,
    val indicator: Boolean? = null,
) {
    companion object {
        /**
         * Writes each element only when the format wants defaults or the value differs from the
         * constructor default. For example, PaywallScroll(speed = 1.5) under a format that skips
         * defaults writes only index 3, and the other four come back as defaults on read. The
         * caller must open the structure on output before this call and close it afterwards.
         */
        @JvmStatic
        fun writeSelf(self: PaywallScroll, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // mode is compared with its default by string equality, so under a format that skips
            // defaults it is written whenever it is anything other than "none".
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.mode != "none") output.encodeStringElement(serialDesc, 0, self.mode)
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.snap != null) output.encodeNullableSerializableElement(serialDesc, 1, Boolean.serializer(), self.snap)
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.autoPageMs != null) output.encodeNullableSerializableElement(serialDesc, 2, Int.serializer(), self.autoPageMs)
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.speed != null) output.encodeNullableSerializableElement(serialDesc, 3, Double.serializer(), self.speed)
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.indicator != null) output.encodeNullableSerializableElement(serialDesc, 4, Boolean.serializer(), self.indicator)
        }

        /**
         * GeneratedSerializer is internal kotlinx.serialization API, which is why the file opts in
         * to InternalSerializationApi.
         */
        object PaywallScrollSerializer : GeneratedSerializer<PaywallScroll> {
            /**
             * Every element is optional, so input that lacks any key is still accepted. The order
             * of the elements here fixes the indices 0 to 4 that writeSelf and deserialize use.
             */
            override val descriptor: SerialDescriptor =
                buildClassSerialDescriptor("io.beltefen.purchases.PaywallScroll") {
                    element<String>("mode", isOptional = true)
                    element<Boolean?>("snap", isOptional = true)
                    element<Int?>("autoPageMs", isOptional = true)
                    element<Double?>("speed", isOptional = true)
                    element<Boolean?>("indicator", isOptional = true)
                }

            /**
             * One serializer per element in descriptor order, with nullable wrappers matching the
             * four nullable element types.
             */
            override fun childSerializers(): Array<KSerializer<*>> =
                arrayOf(String.serializer(), Boolean.serializer().nullable, Int.serializer().nullable, Double.serializer().nullable, Boolean.serializer().nullable)

            override fun serialize(encoder: Encoder, value: PaywallScroll) {
                val output = encoder.beginStructure(descriptor)
                writeSelf(value, output, descriptor)
                output.endStructure(descriptor)
            }

            override fun deserialize(decoder: Decoder): PaywallScroll {
                val input = decoder.beginStructure(descriptor)
                // Each element that is read sets its own bit: 0x1 mode, 0x2 snap, 0x4 autoPageMs,
                // 0x8 speed, 0x10 indicator.
                var mode: String? = null
                var snap: Boolean? = null
                var autoPageMs: Int? = null
                var speed: Double? = null
                var indicator: Boolean? = null
                var allMask = 0
                // When the format reports sequential decoding it supplies every element in index
                // order, so all five are read and allMask ends at 0x1F.
                if (input.decodeSequentially()) {
                    mode = input.decodeStringElement(descriptor, 0)
                    allMask = allMask or 0x1
                    // The current local, still null at this point, is passed as the previous value
                    // for the element.
                    snap = input.decodeNullableSerializableElement(descriptor, 1, Boolean.serializer(), snap)
                    allMask = allMask or 0x2
                    autoPageMs = input.decodeNullableSerializableElement(descriptor, 2, Int.serializer(), autoPageMs)
                    allMask = allMask or 0x4
                    speed = input.decodeNullableSerializableElement(descriptor, 3, Double.serializer(), speed)
                    allMask = allMask or 0x8
                    indicator = input.decodeNullableSerializableElement(descriptor, 4, Boolean.serializer(), indicator)
                    allMask = allMask or 0x10
                } else {
                    var cont = true
                    while (cont) {
                        // Indices can arrive in any order until DECODE_DONE. A repeated index overwrites
                        // the stored value, and an index outside 0 to 4 throws SerializationException.
                        when (val i = input.decodeElementIndex(descriptor)) {
                            CompositeDecoder.DECODE_DONE -> cont = false
                            0 -> {
                                mode = input.decodeStringElement(descriptor, 0)
                                allMask = allMask or 0x1
                            }
                            1 -> {
                                snap = input.decodeNullableSerializableElement(descriptor, 1, Boolean.serializer(), snap)
                                allMask = allMask or 0x2
                            }
                            2 -> {
                                autoPageMs = input.decodeNullableSerializableElement(descriptor, 2, Int.serializer(), autoPageMs)
                                allMask = allMask or 0x4
                            }
                            3 -> {
                                speed = input.decodeNullableSerializableElement(descriptor, 3, Double.serializer(), speed)
                                allMask = allMask or 0x8
                            }
                            4 -> {
                                indicator = input.decodeNullableSerializableElement(descriptor, 4, Boolean.serializer(), indicator)
                                allMask = allMask or 0x10
                            }
                            else -> throw SerializationException("An unknown field for index $i")
                        }
                    }
                }
                // endStructure runs only after DECODE_DONE or after the sequential reads. For
                // input holding only speed, allMask is 0x8, so mode becomes "none" and the rest
                // null. mode!! cannot fail, because bit 0x1 is set only right after
                // decodeStringElement has assigned a String.
                input.endStructure(descriptor)
                // Fields whose bit is not set in allMask were absent and take their defaults.
                return PaywallScroll(
                    mode = if (allMask and 0x1 == 0) "none" else mode!!,
                    snap = if (allMask and 0x2 == 0) null else snap,
                    autoPageMs = if (allMask and 0x4 == 0) null else autoPageMs,
                    speed = if (allMask and 0x8 == 0) null else speed,
                    indicator = if (allMask and 0x10 == 0) null else indicator,
                )
            }
        }
    }
}
