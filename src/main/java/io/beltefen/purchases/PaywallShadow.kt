/*
 * Serializes and deserializes a paywall shadow with kotlinx.serialization through a hand-written
 * serializer. serialize places writeSelf between beginStructure and endStructure. writeSelf writes
 * an element only when the format asks for defaults or the value differs from its default.
 * deserialize takes elements either all in order or by index until DECODE_DONE, and tracks in a
 * bit mask which ones arrived. Absent ones receive the constructor defaults. radius is the only
 * non-nullable element, so it is read and written as a plain double while the others go through
 * nullable serializers.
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
 * Only radius is non-nullable, defaulting to 0.0; color, x, y and opacity default to null.
 */
@Serializable(with = PaywallShadow.Companion.PaywallShadowSerializer::class)
data class PaywallShadow(
    val color: String? = null,
    val radius: Double = 0.0,
    val x: Double? = null,
    val y: Double? = null,
    val opacity: Double? = null,
) {
    companion object {
        /**
         * The caller must have opened the structure on output and closes it afterwards. For
         * example, PaywallShadow(radius = 4.0) under a format that skips defaults writes only
         * index 1.
         */
        @JvmStatic
        fun writeSelf(self: PaywallShadow, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.color != null) output.encodeNullableSerializableElement(serialDesc, 0, String.serializer(), self.color)
            // radius is checked with compareTo against 0.0, so when defaults are not requested
            // only a radius comparing equal to 0.0 is skipped.
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.radius.compareTo(0.0) != 0) output.encodeDoubleElement(serialDesc, 1, self.radius)
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.x != null) output.encodeNullableSerializableElement(serialDesc, 2, Double.serializer(), self.x)
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.y != null) output.encodeNullableSerializableElement(serialDesc, 3, Double.serializer(), self.y)
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.opacity != null) output.encodeNullableSerializableElement(serialDesc, 4, Double.serializer(), self.opacity)
        }

        object PaywallShadowSerializer : GeneratedSerializer<PaywallShadow> {
            /**
             * Every element is optional, so missing keys fall back to the defaults. The order of
             * the elements here fixes the indices 0 to 4 used by writeSelf and deserialize.
             */
            override val descriptor: SerialDescriptor =
                buildClassSerialDescriptor("io.beltefen.purchases.PaywallShadow") {
                    element<String?>("color", isOptional = true)
                    element<Double>("radius", isOptional = true)
                    element<Double?>("x", isOptional = true)
                    element<Double?>("y", isOptional = true)
                    element<Double?>("opacity", isOptional = true)
                }

            /**
             * Index 1 uses the non-nullable Double serializer, matching encodeDoubleElement and
             * decodeDoubleElement for radius.
             */
            override fun childSerializers(): Array<KSerializer<*>> =
                arrayOf(String.serializer().nullable, Double.serializer(), Double.serializer().nullable, Double.serializer().nullable, Double.serializer().nullable)

            override fun serialize(encoder: Encoder, value: PaywallShadow) {
                val output = encoder.beginStructure(descriptor)
                writeSelf(value, output, descriptor)
                output.endStructure(descriptor)
            }

            override fun deserialize(decoder: Decoder): PaywallShadow {
                val input = decoder.beginStructure(descriptor)
                var color: String? = null
                // radius starts at 0.0 because a Double local cannot be null. The mask, not this
                // starting value, decides whether the decoded radius or the default is used.
                var radius = 0.0
                var x: Double? = null
                var y: Double? = null
                var opacity: Double? = null
                // Bits: 0x1 color, 0x2 radius, 0x4 x, 0x8 y, 0x10 opacity.
                var allMask = 0
                // Sequential decoding supplies all five elements in index order, so allMask ends
                // at 0x1F.
                if (input.decodeSequentially()) {
                    color = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), color)
                    allMask = allMask or 0x1
                    radius = input.decodeDoubleElement(descriptor, 1)
                    allMask = allMask or 0x2
                    x = input.decodeNullableSerializableElement(descriptor, 2, Double.serializer(), x)
                    allMask = allMask or 0x4
                    y = input.decodeNullableSerializableElement(descriptor, 3, Double.serializer(), y)
                    allMask = allMask or 0x8
                    opacity = input.decodeNullableSerializableElement(descriptor, 4, Double.serializer(), opacity)
                    allMask = allMask or 0x10
                } else {
                    var cont = true
                    while (cont) {
                        // An index repeated before DECODE_DONE overwrites the earlier value. Any index
                        // outside 0 to 4 throws SerializationException.
                        when (val i = input.decodeElementIndex(descriptor)) {
                            CompositeDecoder.DECODE_DONE -> cont = false
                            0 -> {
                                color = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), color)
                                allMask = allMask or 0x1
                            }
                            1 -> {
                                // radius bypasses the nullable serializer path used by the other
                                // four elements.
                                radius = input.decodeDoubleElement(descriptor, 1)
                                allMask = allMask or 0x2
                            }
                            2 -> {
                                x = input.decodeNullableSerializableElement(descriptor, 2, Double.serializer(), x)
                                allMask = allMask or 0x4
                            }
                            3 -> {
                                y = input.decodeNullableSerializableElement(descriptor, 3, Double.serializer(), y)
                                allMask = allMask or 0x8
                            }
                            4 -> {
                                opacity = input.decodeNullableSerializableElement(descriptor, 4, Double.serializer(), opacity)
                                allMask = allMask or 0x10
                            }
                            else -> throw SerializationException("An unknown field for index $i")
                        }
                    }
                }
                // For input holding only color and radius, allMask is 0x3, so x, y and opacity
                // come back null.
                input.endStructure(descriptor)
                // Fields whose bit is not set in allMask were absent and take their defaults.
                return PaywallShadow(
                    color = if (allMask and 0x1 == 0) null else color,
                    radius = if (allMask and 0x2 == 0) 0.0 else radius,
                    x = if (allMask and 0x4 == 0) null else x,
                    y = if (allMask and 0x8 == 0) null else y,
                    opacity = if (allMask and 0x10 == 0) null else opacity,
                )
            }
        }
    }
}
