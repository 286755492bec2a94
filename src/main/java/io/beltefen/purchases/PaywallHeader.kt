/*
 * Describes a paywall header with a title, an optional subtitle, logo and hero image links, a hero
 * image height and an alignment, and converts it to and from an encoded form.
 * Serializer.deserialize reads fields by index into locals and records which ones arrived in a bit
 * mask. It then passes that mask to the secondary constructor, which keeps a value only when its
 * bit is set. Encoding goes the other way through the companion's write, which skips fields still
 * equal to their defaults unless output.shouldEncodeElementDefault asks for them. The indices 0 to 5 follow declaration
 * order and must agree across the descriptor, write, childSerializers and deserialize.
 */
@file:OptIn(InternalSerializationApi::class)

package io.beltefen.purchases

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.KSerializer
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
 * Header shown on a paywall. Every field is optional when decoded; absent fields take their
 * defaults.
 */
@Serializable(with = PaywallHeader.Serializer::class) public data class PaywallHeader(
    public val title: String = "",
    public val subtitle: String? = null,
    public val logoUrl: String? = null,
    public val heroImageUrl: String? = null,
    public val heroImageHeight: Double? = null,
    public val align: String? = null,
) {
    /**
     * Used by the deserializer: each bit of [seen0] marks a field that was present in the input,
     * in declaration order. Fields whose bit is clear take their defaults.
     */
    public constructor(
        seen0: Int,
        title: String?,
        subtitle: String?,
        logoUrl: String?,
        heroImageUrl: String?,
        heroImageHeight: Double?,
        align: String?,
        serializationConstructorMarker: Nothing?,
    ) : this(
        if ((seen0 and 1) == 0) "" else title!!,
        if ((seen0 and 2) == 0) null else subtitle,
        if ((seen0 and 4) == 0) null else logoUrl,
        if ((seen0 and 8) == 0) null else heroImageUrl,
        if ((seen0 and 16) == 0) null else heroImageHeight,
        if ((seen0 and 32) == 0) null else align,
    )

    public companion object {
        @JvmStatic
        public fun write(self: PaywallHeader, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The default title is the empty string, so it is written only when it is non-empty or
            // output.shouldEncodeElementDefault returns true for index 0; the five nullable fields below use the same test
            // against null.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.title != "") output.encodeStringElement(serialDesc, 0, self.title)
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.subtitle != null) output.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), self.subtitle)
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.logoUrl != null) output.encodeNullableSerializableElement(serialDesc, 2, String.serializer(), self.logoUrl)
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.heroImageUrl != null) output.encodeNullableSerializableElement(serialDesc, 3, String.serializer(), self.heroImageUrl)
            // heroImageHeight is the one field written with Double.serializer() instead of String.serializer(), the same
            // pairing childSerializers uses for index 4.
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.heroImageHeight != null) output.encodeNullableSerializableElement(serialDesc, 4, Double.serializer(), self.heroImageHeight)
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.align != null) output.encodeNullableSerializableElement(serialDesc, 5, String.serializer(), self.align)
        }
    }

    public object Serializer : GeneratedSerializer<PaywallHeader> {
        // The nth element call fixes the name for index n used by write and deserialize, so adding
        // a field means changing both.
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.PaywallHeader") {
            element<String>("title", isOptional = true)
            element<String?>("subtitle", isOptional = true)
            element<String?>("logoUrl", isOptional = true)
            element<String?>("heroImageUrl", isOptional = true)
            element<Double?>("heroImageHeight", isOptional = true)
            element<String?>("align", isOptional = true)
        }

        /**
         * Entries follow index order: title, which is never null, uses String.serializer() directly, while each
         * nullable field is passed through .nullable.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            val stringSerializer: KSerializer<String> = String.serializer()
            return arrayOf(stringSerializer, stringSerializer.nullable, stringSerializer.nullable, stringSerializer.nullable, Double.serializer().nullable, stringSerializer.nullable)
        }

        /**
         * output.endStructure is called with the same descriptor only after write has finished.
         */
        override fun serialize(encoder: Encoder, value: PaywallHeader) {
            val output: CompositeEncoder = encoder.beginStructure(descriptor)
            PaywallHeader.write(value, output, descriptor)
            output.endStructure(descriptor)
        }

        override fun deserialize(decoder: Decoder): PaywallHeader {
            val serialDesc: SerialDescriptor = descriptor
            val input: CompositeDecoder = decoder.beginStructure(serialDesc)
            var title: String? = null
            var subtitle: String? = null
            var logoUrl: String? = null
            var heroImageUrl: String? = null
            var heroImageHeight: Double? = null
            var align: String? = null
            val seen: Int
            // When input.decodeSequentially() is true, all six fields are read in fixed order and seen becomes 63,
            // binary 111111, so the constructor keeps every value read.
            if (input.decodeSequentially()) {
                title = input.decodeStringElement(serialDesc, 0)
                subtitle = input.decodeNullableSerializableElement(serialDesc, 1, String.serializer(), null)
                logoUrl = input.decodeNullableSerializableElement(serialDesc, 2, String.serializer(), null)
                heroImageUrl = input.decodeNullableSerializableElement(serialDesc, 3, String.serializer(), null)
                heroImageHeight = input.decodeNullableSerializableElement(serialDesc, 4, Double.serializer(), null)
                align = input.decodeNullableSerializableElement(serialDesc, 5, String.serializer(), null)
                seen = 63
            } else {
                var shouldContinue: Boolean = true
                var seenMask: Int = 0
                // Otherwise, indices come from input.decodeElementIndex until it returns DECODE_DONE, and each read sets
                // that field's bit; for example, input holding only title and align gives 1 or 32
                // = 33, so the other four fields take their defaults.
                while (shouldContinue) {
                    val index: Int = input.decodeElementIndex(serialDesc)
                    // Any index other than DECODE_DONE or 0 to 5 reaches the else branch and throws SerializationException
                    // with that index.
                    when (index) {
                        CompositeDecoder.DECODE_DONE -> shouldContinue = false
                        0 -> {
                            title = input.decodeStringElement(serialDesc, 0)
                            seenMask = seenMask or 1
                        }
                        1 -> {
                            // The current value is passed in, so if an index repeats, input.decodeNullableSerializableElement
                            // receives what was read for it earlier.
                            subtitle = input.decodeNullableSerializableElement(serialDesc, 1, String.serializer(), subtitle)
                            seenMask = seenMask or 2
                        }
                        2 -> {
                            logoUrl = input.decodeNullableSerializableElement(serialDesc, 2, String.serializer(), logoUrl)
                            seenMask = seenMask or 4
                        }
                        3 -> {
                            heroImageUrl = input.decodeNullableSerializableElement(serialDesc, 3, String.serializer(), heroImageUrl)
                            seenMask = seenMask or 8
                        }
                        4 -> {
                            heroImageHeight = input.decodeNullableSerializableElement(serialDesc, 4, Double.serializer(), heroImageHeight)
                            seenMask = seenMask or 16
                        }
                        5 -> {
                            align = input.decodeNullableSerializableElement(serialDesc, 5, String.serializer(), align)
                            seenMask = seenMask or 32
                        }
                        else -> throw SerializationException("An unknown field for index $index")
                    }
                }
                seen = seenMask
            }
            // input.endStructure runs once, after every field read and before the object is built.
            input.endStructure(serialDesc)
            // If bit 1 is clear, title may still be null here, but the constructor then
            // substitutes the empty string and never reaches title!!, and the trailing null fills
            // the unused marker parameter.
            return PaywallHeader(seen, title, subtitle, logoUrl, heroImageUrl, heroImageHeight, align, null)
        }
    }
}
