/*
 * Describes the customer center's look as seven settings and converts it to and from a serialized
 * form: a mode string that defaults to "system", plus six optional colour, logo and radius values.
 * The nested Serializer registers the seven elements by index. It decodes them into locals while
 * recording which ones arrived in a bit mask, then passes that mask to the secondary constructor,
 * which fills in defaults for the rest. Encoding goes through writeSelf, which leaves out values
 * still at their defaults. Element indices 0 to 6 must stay the same in the descriptor,
 * childSerializers, deserialize and writeSelf.
 */
@file:OptIn(InternalSerializationApi::class)

package io.beltefen.purchases

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Holds the appearance settings of the customer center.
 */
@Serializable
class CustomerCenterAppearance(
    private val mode: String = "system",
    private val accentColor: String? = null,
    private val backgroundColor: String? = null,
    private val cardColor: String? = null,
    private val textColor: String? = null,
    private val logoUrl: String? = null,
    private val cornerRadius: Double? = null,
) {

    /**
     * Used by the serializer: each bit of [seen0] marks a decoded value, the others take their defaults.
     */
    constructor(
        seen0: Int,
        mode: String?,
        accentColor: String?,
        backgroundColor: String?,
        cardColor: String?,
        textColor: String?,
        logoUrl: String?,
        cornerRadius: Double?,
        serializationConstructorMarker: Nothing?,
    ) : this(
        if ((seen0 and 1) == 0) "system" else mode!!,
        if ((seen0 and 2) == 0) null else accentColor,
        if ((seen0 and 4) == 0) null else backgroundColor,
        if ((seen0 and 8) == 0) null else cardColor,
        if ((seen0 and 16) == 0) null else textColor,
        if ((seen0 and 32) == 0) null else logoUrl,
        if ((seen0 and 64) == 0) null else cornerRadius,
    )

    /**
     * Two instances are equal when all seven properties are equal, so a decoded instance with
     * every value at its default equals CustomerCenterAppearance(); CustomerCenterConfig.writeSelf
     * depends on this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomerCenterAppearance) return false

        if (mode != other.mode) return false
        if (accentColor != other.accentColor) return false
        if (backgroundColor != other.backgroundColor) return false
        if (cardColor != other.cardColor) return false
        if (textColor != other.textColor) return false
        if (logoUrl != other.logoUrl) return false
        if (cornerRadius != other.cornerRadius) return false

        return true
    }

    /**
     * Folds the seven properties in declaration order with the multiplier 31, counting a null as
     * 0; it covers the same properties as equals, so equal instances give equal hashes.
     */
    override fun hashCode(): Int {
        var result = mode.hashCode()
        result = 31 * result + (accentColor?.hashCode() ?: 0)
        result = 31 * result + (backgroundColor?.hashCode() ?: 0)
        result = 31 * result + (cardColor?.hashCode() ?: 0)
        result = 31 * result + (textColor?.hashCode() ?: 0)
        result = 31 * result + (logoUrl?.hashCode() ?: 0)
        result = 31 * result + (cornerRadius?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CustomerCenterAppearance(" +
                "mode=$mode" +
                ", accentColor=$accentColor" +
                ", backgroundColor=$backgroundColor" +
                ", cardColor=$cardColor" +
                ", textColor=$textColor" +
                ", logoUrl=$logoUrl" +
                ", cornerRadius=$cornerRadius" +
                ")"
    }

    /**
     * Both deserialize and serialize go through the single descriptor built in init, and the bit
     * positions used below follow its element indices.
     */
    object Serializer : GeneratedSerializer<CustomerCenterAppearance> {
        // The order of the element calls fixes element indices 0 to 6, which must match the bit
        // values 1 to 64 in the secondary constructor and writeSelf; every element is
        // registered as optional, and every property has a default.
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.CustomerCenterAppearance") {
            element<String>("mode", isOptional = true)
            element<String?>("accentColor", isOptional = true)
            element<String?>("backgroundColor", isOptional = true)
            element<String?>("cardColor", isOptional = true)
            element<String?>("textColor", isOptional = true)
            element<String?>("logoUrl", isOptional = true)
            element<Double?>("cornerRadius", isOptional = true)
        }

        /**
         * One entry per element in index order; mode's entry is String.serializer() on its own, while the six
         * nullable properties get theirs through .nullable.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer(),
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            Double.serializer().nullable,
        )

        override fun deserialize(decoder: Decoder): CustomerCenterAppearance {
            val input: CompositeDecoder = decoder.beginStructure(descriptor)
            var mode: String? = null
            var accentColor: String? = null
            var backgroundColor: String? = null
            var cardColor: String? = null
            var textColor: String? = null
            var logoUrl: String? = null
            var cornerRadius: Double? = null
            // Bit n is set once element n is read; for example, input holding only mode and
            // backgroundColor ends with flag = 1 or 4 = 5, so the constructor keeps those two and
            // defaults the other five.
            var flag = 0

            // When decodeSequentially() is true, every element is read once in index order with no earlier value,
            // and flag becomes 127, all seven bits, so no default is applied.
            if (input.decodeSequentially()) {
                mode = input.decodeStringElement(descriptor, 0)
                accentColor = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), null)
                backgroundColor = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), null)
                cardColor = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), null)
                textColor = input.decodeNullableSerializableElement(descriptor, 4, String.serializer(), null)
                logoUrl = input.decodeNullableSerializableElement(descriptor, 5, String.serializer(), null)
                cornerRadius = input.decodeNullableSerializableElement(descriptor, 6, Double.serializer(), null)

                flag = 127
            } else {
                // Otherwise indices arrive in any order until DECODE_DONE. An index read twice overwrites
                // the earlier value, which is passed in as the last argument, and its bit stays
                // set. An index outside 0 to 6 throws SerializationException with that index.
                loop@ while (true) {
                    when (val elementIndex = input.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> {
                            mode = input.decodeStringElement(descriptor, 0)
                            flag = flag or 1
                        }
                        1 -> {
                            accentColor = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), accentColor)
                            flag = flag or 2
                        }
                        2 -> {
                            backgroundColor = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), backgroundColor)
                            flag = flag or 4
                        }
                        3 -> {
                            cardColor = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), cardColor)
                            flag = flag or 8
                        }
                        4 -> {
                            textColor = input.decodeNullableSerializableElement(descriptor, 4, String.serializer(), textColor)
                            flag = flag or 16
                        }
                        5 -> {
                            logoUrl = input.decodeNullableSerializableElement(descriptor, 5, String.serializer(), logoUrl)
                            flag = flag or 32
                        }
                        6 -> {
                            cornerRadius = input.decodeNullableSerializableElement(descriptor, 6, Double.serializer(), cornerRadius)
                            flag = flag or 64
                        }
                        else -> throw SerializationException("An unknown field for index $elementIndex")
                    }
                }
            }
            // Called on both paths, after the last element and before the object is built.
            input.endStructure(descriptor)

            // Passes the mask so that elements never read get their defaults; if bit value 1 is
            // set, the constructor requires mode to be non-null.
            return CustomerCenterAppearance(
                flag,
                mode,
                accentColor,
                backgroundColor,
                cardColor,
                textColor,
                logoUrl,
                cornerRadius,
                null
            )
        }

        /**
         * Opens the structure with beginStructure, lets writeSelf choose which elements to emit, then closes it
         * with endStructure.
         */
        override fun serialize(encoder: Encoder, value: CustomerCenterAppearance) {
            val output: CompositeEncoder = encoder.beginStructure(descriptor)
            CustomerCenterAppearance.writeSelf(value, output, descriptor)
            output.endStructure(descriptor)
        }
    }

    companion object {
        /**
         * Writes only the values that differ from their defaults, unless the output asks for defaults too.
         */
        @JvmStatic
        fun writeSelf(self: CustomerCenterAppearance, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // mode is compared with "system", its default, and the six others with null, so a
            // value left at its default is skipped unless shouldEncodeElementDefault returns true for that index.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.mode != "system") {
                output.encodeStringElement(serialDesc, 0, self.mode)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.accentColor != null) {
                output.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), self.accentColor)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.backgroundColor != null) {
                output.encodeNullableSerializableElement(serialDesc, 2, String.serializer(), self.backgroundColor)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.cardColor != null) {
                output.encodeNullableSerializableElement(serialDesc, 3, String.serializer(), self.cardColor)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.textColor != null) {
                output.encodeNullableSerializableElement(serialDesc, 4, String.serializer(), self.textColor)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.logoUrl != null) {
                output.encodeNullableSerializableElement(serialDesc, 5, String.serializer(), self.logoUrl)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 6) || self.cornerRadius != null) {
                output.encodeNullableSerializableElement(serialDesc, 6, Double.serializer(), self.cornerRadius)
            }
        }

        /**
         * Returns the same Serializer object on every call.
         */
        fun serializer(): KSerializer<CustomerCenterAppearance> = Serializer
    }

}
