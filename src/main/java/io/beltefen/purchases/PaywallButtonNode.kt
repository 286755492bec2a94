/*
 * Decodes and encodes a tappable button node through a hand-written kotlinx.serialization
 * serializer whose descriptor lists eight optional elements in a fixed index order. Decoding reads
 * either every element by position, when the decoder reports sequential mode, or element by
 * element by reported index. It then replaces any id or text that was never seen with an empty
 * string. Encoding goes through the companion's writeSelf, which skips fields still equal to their
 * defaults unless the format asks for defaults. The descriptor order, the childSerializers array
 * and the index numbers in deserialize and writeSelf must stay aligned.
 */
package io.beltefen.purchases

import io.beltefen.purchases.PaywallAction.PaywallActionSerializer
import io.beltefen.purchases.PaywallAnimation.PaywallAnimationSerializer
import io.beltefen.purchases.PaywallVisibilityRule.PaywallVisibilityRuleSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element

/**
 * Button node — tappable with an action.
 *
 * Every field is optional when decoding: `id` and `text` default to an
 * empty string, the rest to null.
 */
@Serializable(with = PaywallButtonNode.ButtonNodeSerializer::class)
data class PaywallButtonNode(
    override val id: String = "",
    val text: String = "",
    val microtext: String? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode() {

    /**
     * Hand-rolled serializer for [PaywallButtonNode].
     */
    @OptIn(InternalSerializationApi::class)
    object ButtonNodeSerializer : GeneratedSerializer<PaywallButtonNode> {
        /**
         * Element count; it must equal the number of element calls in the descriptor
         * below and the size of the childSerializers array, which is 8.
         */
        val FIELD_COUNT = 8

        /**
         * Element indices 0 to 7 come from the order of these element calls, and every index
         * used in deserialize and writeSelf refers to that order, so inserting or moving an
         * element means renumbering all of them.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.PaywallButtonNode") {
            // Optional elements let a decoder accept input that omits them instead of failing; an
            // omitted element keeps its local null in deserialize.
            element<String>("id", isOptional = true)
            element<String>("text", isOptional = true)
            element<String?>("microtext", isOptional = true)
            element<PaywallStyle?>("style", isOptional = true)
            element<PaywallVisibilityRule?>("visibleIf", isOptional = true)
            element<PaywallAnimation?>("animation", isOptional = true)
            element<PaywallAction?>("onTap", isOptional = true)
            element<String?>("haptic", isOptional = true)
        }

        /**
         * Serializers in descriptor order: indices 2 to 7 are wrapped as nullable to match the
         * nullable properties, while id and text use the plain string serializer.
         */
        override fun childSerializers(): Array<KSerializer<*>> =
            arrayOf(
                String.serializer(),
                String.serializer(),
                String.serializer().nullable,
                PaywallStyle.Serializer.nullable,
                PaywallVisibilityRuleSerializer.nullable,
                PaywallAnimationSerializer.nullable,
                PaywallActionSerializer.nullable,
                String.serializer().nullable,
            )

        /**
         * Collects element values into local variables and builds the data class only after
         * endStructure, so the order of keys in the input does not matter.
         */
        override fun deserialize(decoder: Decoder): PaywallButtonNode {
            val input = decoder.beginStructure(descriptor)

            // Null here means the element has not been seen yet; for id and text it is turned into
            // an empty string when the node is built.
            var id: String? = null
            var text: String? = null
            var microtext: String? = null
            var style: PaywallStyle? = null
            var visibleIf: PaywallVisibilityRule? = null
            var animation: PaywallAnimation? = null
            var onTap: PaywallAction? = null
            var haptic: String? = null

            // The decoder picks sequential mode; in it all eight elements are read by fixed index,
            // without asking which ones are present.
            if (input.decodeSequentially()) {
                id = input.decodeStringElement(descriptor, 0)
                text = input.decodeStringElement(descriptor, 1)
                microtext = input.decodeNullableSerializableElement(
                    descriptor, 2, String.serializer(),
                )
                style = input.decodeNullableSerializableElement(
                    descriptor, 3, PaywallStyle.Serializer,
                )
                visibleIf = input.decodeNullableSerializableElement(
                    descriptor, 4, PaywallVisibilityRuleSerializer,
                )
                animation = input.decodeNullableSerializableElement(
                    descriptor, 5, PaywallAnimationSerializer,
                )
                onTap = input.decodeNullableSerializableElement(
                    descriptor, 6, PaywallActionSerializer,
                )
                haptic = input.decodeNullableSerializableElement(
                    descriptor, 7, String.serializer(),
                )
            } else {
                // Index-driven mode: the decoder reports the index of each element present in the
                // input until DECODE_DONE, and absent elements are never visited, so they stay
                // null.
                loop@ while (true) {
                    when (val index = input.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        // A repeated id key is decoded again, and the later value replaces the
                        // earlier one.
                        0 -> id = input.decodeStringElement(descriptor, index)
                        1 -> text = input.decodeStringElement(descriptor, index)
                        // The current value is passed as the previous value, so a repeated element
                        // reaches the decoder together with what was already read; on a first
                        // occurrence it is null.
                        2 -> microtext = input.decodeNullableSerializableElement(
                            descriptor, index, String.serializer(), microtext,
                        )
                        3 -> style = input.decodeNullableSerializableElement(
                            descriptor, index, PaywallStyle.Serializer, style,
                        )
                        4 -> visibleIf = input.decodeNullableSerializableElement(
                            descriptor, index, PaywallVisibilityRuleSerializer,
                            visibleIf,
                        )
                        5 -> animation = input.decodeNullableSerializableElement(
                            descriptor, index, PaywallAnimationSerializer,
                            animation,
                        )
                        6 -> onTap = input.decodeNullableSerializableElement(
                            descriptor, index, PaywallActionSerializer, onTap,
                        )
                        7 -> haptic = input.decodeNullableSerializableElement(
                            descriptor, index, String.serializer(), haptic,
                        )
                        else -> throw SerializationException("An unknown field for index $index")
                    }
                }
            }
            // endStructure follows the last element read, so the decoder finishes this structure
            // before the node is built and returned.
            input.endStructure(descriptor)
            // Example: input holding only text "Buy" yields id "", text "Buy" and null for all six
            // nullable fields.
            return PaywallButtonNode(
                id = id ?: "",
                text = text ?: "",
                microtext = microtext,
                style = style,
                visibleIf = visibleIf,
                animation = animation,
                onTap = onTap,
                haptic = haptic,
            )
        }

        /**
         * Writing goes through writeSelf, so the rules for skipping defaults live in one place
         * between beginStructure and endStructure.
         */
        override fun serialize(encoder: Encoder, value: PaywallButtonNode) {
            val output = encoder.beginStructure(descriptor)
            writeSelf(value, output, descriptor)
            output.endStructure(descriptor)
        }
    }

    companion object {
        /** Writes only fields that differ from their defaults, unless the format asks for defaults. */
        fun writeSelf(
            self: PaywallButtonNode,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            // Example: with id "" and a format that does not ask for defaults, nothing is written
            // for index 0, and decoding that output restores "" through the elvis default in
            // deserialize.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.id != "") {
                output.encodeStringElement(serialDesc, 0, self.id)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.text != "") {
                output.encodeStringElement(serialDesc, 1, self.text)
            }
            // When the format asks for defaults, a null microtext is still written through the
            // nullable serializer, so the output carries an explicit null for it.
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.microtext != null) {
                output.encodeNullableSerializableElement(
                    serialDesc, 2, String.serializer(), self.microtext,
                )
            }
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.style != null) {
                output.encodeNullableSerializableElement(
                    serialDesc, 3, PaywallStyle.Serializer, self.style,
                )
            }
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.visibleIf != null) {
                output.encodeNullableSerializableElement(
                    serialDesc, 4, PaywallVisibilityRuleSerializer, self.visibleIf,
                )
            }
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.animation != null) {
                output.encodeNullableSerializableElement(
                    serialDesc, 5, PaywallAnimationSerializer, self.animation,
                )
            }
            if (output.shouldEncodeElementDefault(serialDesc, 6) || self.onTap != null) {
                output.encodeNullableSerializableElement(
                    serialDesc, 6, PaywallActionSerializer, self.onTap,
                )
            }
            if (output.shouldEncodeElementDefault(serialDesc, 7) || self.haptic != null) {
                output.encodeNullableSerializableElement(
                    serialDesc, 7, String.serializer(), self.haptic,
                )
            }
        }
    }
}
