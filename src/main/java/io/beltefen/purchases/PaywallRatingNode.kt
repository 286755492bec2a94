/*
 * Defines a rating node with nine optional fields and a KSerializer that reads and writes them by
 * descriptor index 0 to 8. Serializer.serialize opens a structure and has the companion's
 * writeSelf write each field that differs from its default or that the format asks to keep, then
 * closes it. Serializer.deserialize either reads all nine fields in order into the primary
 * constructor, or loops over decodeElementIndex and records each seen index in a bit mask. It then
 * passes that mask to the secondary constructor, which fills unseen fields with defaults. Indices,
 * defaults and mask bits must agree across the descriptor, writeSelf, childSerializers, both
 * deserialize branches and the secondary constructor.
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
 * Every property has a default, so an empty structure decodes to id "", value 0.0 and null for the
 * rest; id, style, visibleIf, animation, onTap and haptic override members of PaywallNode, while
 * value, max and label belong to this class only.
 */
@Serializable(with = PaywallRatingNode.Serializer::class)
data class PaywallRatingNode(
    override val id: String = "",
    val value: Double = 0.0,
    val max: Int? = null,
    val label: String? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode() {

    // Used by the deserializer: each bit of seen0 marks a field that was present, missing ones take their defaults.
    constructor(
        seen0: Int,
        id: String?,
        value: Double,
        max: Int?,
        label: String?,
        style: PaywallStyle?,
        visibleIf: PaywallVisibilityRule?,
        animation: PaywallAnimation?,
        onTap: PaywallAction?,
        haptic: String?,
        serializationConstructorMarker: Nothing?,
    ) : this(
        id = if ((seen0 and 1) == 0) "" else id!!,
        value = if ((seen0 and 2) == 0) 0.0 else value,
        max = if ((seen0 and 4) == 0) null else max,
        label = if ((seen0 and 8) == 0) null else label,
        style = if ((seen0 and 0x10) == 0) null else style,
        visibleIf = if ((seen0 and 0x20) == 0) null else visibleIf,
        animation = if ((seen0 and 0x40) == 0) null else animation,
        onTap = if ((seen0 and 0x80) == 0) null else onTap,
        haptic = if ((seen0 and 0x100) == 0) null else haptic,
    )

    companion object {
        // Serializer.serialize calls writeSelf between beginStructure and endStructure; writeSelf
        // itself neither opens nor closes the structure.
        @JvmStatic
        fun writeSelf(self: PaywallRatingNode, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Each field is written when shouldEncodeElementDefault returns true or when it differs from its default;
            // the default values here must match the primary constructor's defaults.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.id != "") output.encodeStringElement(serialDesc, 0, self.id)
            // compareTo uses the total order of Double, so -0.0 counts as different from 0.0 and
            // is written (compareTo returns -1), and NaN is written too; a plain != would treat
            // -0.0 as equal to the default and skip it.
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.value.compareTo(0.0) != 0) output.encodeDoubleElement(serialDesc, 1, self.value)
            // The plain Int serializer is enough here because encodeNullableSerializableElement
            // handles the null case itself; with max = 5 the element is written, and with max =
            // null it is skipped unless the format keeps defaults.
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.max != null) output.encodeNullableSerializableElement(serialDesc, 2, Int.serializer(), self.max)
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.label != null) output.encodeNullableSerializableElement(serialDesc, 3, String.serializer(), self.label)
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.style != null) output.encodeNullableSerializableElement(serialDesc, 4, PaywallStyle.Serializer, self.style)
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.visibleIf != null) output.encodeNullableSerializableElement(serialDesc, 5, PaywallVisibilityRule.Serializer, self.visibleIf)
            if (output.shouldEncodeElementDefault(serialDesc, 6) || self.animation != null) output.encodeNullableSerializableElement(serialDesc, 6, PaywallAnimation.Serializer, self.animation)
            if (output.shouldEncodeElementDefault(serialDesc, 7) || self.onTap != null) output.encodeNullableSerializableElement(serialDesc, 7, PaywallAction.Serializer, self.onTap)
            if (output.shouldEncodeElementDefault(serialDesc, 8) || self.haptic != null) output.encodeNullableSerializableElement(serialDesc, 8, String.serializer(), self.haptic)
        }
    }

    /**
     * Implementing GeneratedSerializer adds childSerializers to serialize and deserialize. Adding
     * a field means a new descriptor element, a writeSelf line, a childSerializers entry, a case
     * in both deserialize branches, and a new mask bit, which would be 0x200.
     */
    object Serializer : GeneratedSerializer<PaywallRatingNode> {
        /**
         * Elements are added in the order that fixes their indices, id at 0 through haptic at 8,
         * and the serial name string is what the format sees for this class. All are marked
         * optional, which matches the secondary constructor filling any missing field with its
         * default.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.PaywallRatingNode") {
            element<String>("id", isOptional = true)
            element<Double>("value", isOptional = true)
            element<Int?>("max", isOptional = true)
            element<String?>("label", isOptional = true)
            element<PaywallStyle?>("style", isOptional = true)
            element<PaywallVisibilityRule?>("visibleIf", isOptional = true)
            element<PaywallAnimation?>("animation", isOptional = true)
            element<PaywallAction?>("onTap", isOptional = true)
            element<String?>("haptic", isOptional = true)
        }

        /**
         * Opens the structure with this descriptor, delegates field writing to writeSelf, then
         * closes it with the same descriptor that beginStructure received.
         */
        override fun serialize(encoder: Encoder, value: PaywallRatingNode) {
            val serialDesc = descriptor
            val output = encoder.beginStructure(serialDesc)
            writeSelf(value, output, serialDesc)
            output.endStructure(serialDesc)
        }

        /**
         * Entries follow descriptor index order. Indices 2–8 are the nullable fields and go
         * through .nullable; id and value do not.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer(),
            Double.serializer(),
            Int.serializer().nullable,
            String.serializer().nullable,
            PaywallStyle.Serializer.nullable,
            PaywallVisibilityRule.Serializer.nullable,
            PaywallAnimation.Serializer.nullable,
            PaywallAction.Serializer.nullable,
            String.serializer().nullable,
        )

        /**
         * Returns a new node on each call; nested style, visibleIf, animation and onTap values are
         * decoded by their own Serializer objects.
         */
        override fun deserialize(decoder: Decoder): PaywallRatingNode {
            val serialDesc = descriptor
            val input = decoder.beginStructure(serialDesc)
            // When decodeSequentially() is true, the fields are read once each in index order and no presence mask
            // is kept, so the primary constructor receives every value.
            if (input.decodeSequentially()) {
                // This branch reads id with decodeStringElement and value with
                // decodeDoubleElement, so the format must hold a value for every index; no default
                // is filled in here.
                val id = input.decodeStringElement(serialDesc, 0)
                val value = input.decodeDoubleElement(serialDesc, 1)
                val max = input.decodeNullableSerializableElement(serialDesc, 2, Int.serializer(), null)
                val label = input.decodeNullableSerializableElement(serialDesc, 3, String.serializer(), null)
                val style = input.decodeNullableSerializableElement(serialDesc, 4, PaywallStyle.Serializer, null)
                val visibleIf = input.decodeNullableSerializableElement(serialDesc, 5, PaywallVisibilityRule.Serializer, null)
                val animation = input.decodeNullableSerializableElement(serialDesc, 6, PaywallAnimation.Serializer, null)
                val onTap = input.decodeNullableSerializableElement(serialDesc, 7, PaywallAction.Serializer, null)
                val haptic = input.decodeNullableSerializableElement(serialDesc, 8, String.serializer(), null)
                input.endStructure(serialDesc)
                return PaywallRatingNode(id, value, max, label, style, visibleIf, animation, onTap, haptic)
            } else {
                // Bit i is set after index i is read; with nine fields the mask ranges from 0 up
                // to 0x1FF (511).
                var seenMask = 0
                var processing = true
                var id: String? = null
                // value starts at 0.0 only so it is initialized; if bit 1 stays clear the
                // secondary constructor substitutes 0.0 anyway, and if it is set the decoded
                // number is used.
                var value = 0.0
                var max: Int? = null
                var label: String? = null
                var style: PaywallStyle? = null
                var visibleIf: PaywallVisibilityRule? = null
                var animation: PaywallAnimation? = null
                var onTap: PaywallAction? = null
                var haptic: String? = null
                while (processing) {
                    val index = input.decodeElementIndex(serialDesc)
                    // decodeElementIndex returns element indices in any order; DECODE_DONE ends the loop, and any index
                    // outside 0..8 throws SerializationException with that index.
                    when (index) {
                        CompositeDecoder.DECODE_DONE -> processing = false
                        // Reading id sets bit 0, which is what lets the secondary constructor
                        // apply !! to it.
                        0 -> { id = input.decodeStringElement(serialDesc, 0); seenMask = seenMask or (1 shl 0) }
                        // A decoded value of 0.0 still sets bit 1, so an explicit zero and an
                        // absent value both end as 0.0, but with different masks.
                        1 -> { value = input.decodeDoubleElement(serialDesc, 1); seenMask = seenMask or (1 shl 1) }
                        // The current value is passed back in, so a repeated index hands decodeNullableSerializableElement the
                        // earlier result.
                        2 -> { max = input.decodeNullableSerializableElement(serialDesc, 2, Int.serializer(), max); seenMask = seenMask or (1 shl 2) }
                        3 -> { label = input.decodeNullableSerializableElement(serialDesc, 3, String.serializer(), label); seenMask = seenMask or (1 shl 3) }
                        4 -> { style = input.decodeNullableSerializableElement(serialDesc, 4, PaywallStyle.Serializer, style); seenMask = seenMask or (1 shl 4) }
                        5 -> { visibleIf = input.decodeNullableSerializableElement(serialDesc, 5, PaywallVisibilityRule.Serializer, visibleIf); seenMask = seenMask or (1 shl 5) }
                        6 -> { animation = input.decodeNullableSerializableElement(serialDesc, 6, PaywallAnimation.Serializer, animation); seenMask = seenMask or (1 shl 6) }
                        7 -> { onTap = input.decodeNullableSerializableElement(serialDesc, 7, PaywallAction.Serializer, onTap); seenMask = seenMask or (1 shl 7) }
                        8 -> { haptic = input.decodeNullableSerializableElement(serialDesc, 8, String.serializer(), haptic); seenMask = seenMask or (1 shl 8) }
                        else -> throw SerializationException("An unknown field for index $index")
                    }
                }
                // The structure is closed after DECODE_DONE and before the node is built, the same
                // order the sequential branch uses.
                input.endStructure(serialDesc)
                // Example: if only id and value appear, seenMask is 0b11 = 3, and max through haptic
                // take their defaults. id stays null only when bit 0 is clear, so the !! in the
                // mask constructor is not reached.
                return PaywallRatingNode(seenMask, id, value, max, label, style, visibleIf, animation, onTap, haptic, null)
            }
        }
    }
}
