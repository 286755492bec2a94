/*
 * Describes a paywall text element together with its hand-written kotlinx.serialization
 * serializer. The data class holds the text, an optional line limit and the properties shared with
 * PaywallNode (style, visibility rule, animation, tap action, haptic), and every property has a
 * default. The nested serializer assigns these eight properties the indices 0 to 7. deserialize
 * reads them either in fixed order or by index, and serialize writes only the values that differ
 * from their defaults unless the format asks for defaults. The descriptor, childSerializers, both
 * methods and the constructor must agree on that index order and on the default values.
 */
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
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Points kotlinx.serialization at the nested object below, so no serializer is generated for this
 * class and all of its wire handling lives in that object.
 */
@Serializable(with = PaywallTextNode.PaywallTextNodeSerializer::class)
data class PaywallTextNode(
    override val id: String = "",
    val text: String = "",
    val maxLines: Int? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: io.beltefen.purchases.PaywallAction? = null,
    override val haptic: String? = null
) : PaywallNode()
{
    @OptIn(InternalSerializationApi::class)
    object PaywallTextNodeSerializer : GeneratedSerializer<PaywallTextNode> {
        /**
         * Starts from the same defaults as the constructor, fills in whatever the input provides,
         * and builds the node only after the whole structure has been read.
         */
        override fun deserialize(decoder: Decoder): PaywallTextNode {
            return decoder.decodeStructure(descriptor) {
                var id = ""
                var text = ""
                var maxLines: Int? = null
                var style: PaywallStyle? = null
                var visibleIf: PaywallVisibilityRule? = null
                var animation: PaywallAnimation? = null
                var onTap: io.beltefen.purchases.PaywallAction? = null
                var haptic: String? = null

                // A format returns true here only when it promises every element in declaration
                // order without indices, so all eight are read as indices 0 to 7 and none can be
                // skipped.
                if (decodeSequentially()) {
                    id = decodeStringElement(descriptor, 0)
                    text = decodeStringElement(descriptor, 1)
                    // Passing Int's serializer to the nullable element call lets an explicit null
                    // in the input produce a null maxLines.
                    maxLines = decodeNullableSerializableElement(descriptor, 2, Int.Companion.serializer())
                    style = decodeNullableSerializableElement(descriptor, 3, PaywallStyle.Serializer)
                    visibleIf = decodeNullableSerializableElement(descriptor, 4, PaywallVisibilityRule.PaywallVisibilityRuleSerializer)
                    animation = decodeNullableSerializableElement(descriptor, 5, PaywallAnimation.PaywallAnimationSerializer)
                    onTap = decodeNullableSerializableElement(descriptor, 6, io.beltefen.purchases.PaywallAction.PaywallActionSerializer)
                    haptic = decodeNullableSerializableElement(descriptor, 7, String.serializer())
                } else {
                    // Elements missing from the input keep their default values
                    while (true) {
                        // Formats keyed by name, such as JSON, report each key as its descriptor
                        // index in any order until DECODE_DONE. An index outside 0 to 7 raises
                        // SerializationException instead of being silently dropped.
                        when (val index = decodeElementIndex(descriptor)) {
                            CompositeDecoder.DECODE_DONE -> break

                            0 -> id = decodeStringElement(descriptor, index)
                            1 -> text = decodeStringElement(descriptor, index)
                            // The value held so far (the default, or one decoded from an earlier
                            // occurrence of the same key) is handed to the decoder as the previous
                            // value.
                            2 -> maxLines = decodeNullableSerializableElement(descriptor, index, Int.Companion.serializer(), maxLines)
                            3 -> style = decodeNullableSerializableElement(descriptor, index, PaywallStyle.Serializer, style)
                            4 -> visibleIf = decodeNullableSerializableElement(descriptor, index, PaywallVisibilityRule.PaywallVisibilityRuleSerializer, visibleIf)
                            5 -> animation = decodeNullableSerializableElement(descriptor, index, PaywallAnimation.PaywallAnimationSerializer, animation)
                            6 -> onTap = decodeNullableSerializableElement(descriptor, index, io.beltefen.purchases.PaywallAction.PaywallActionSerializer, onTap)
                            7 -> haptic = decodeNullableSerializableElement(descriptor, index, String.serializer(), haptic)
                            else -> throw SerializationException("An unknown field for index $index")
                        }
                    }
                }

                // Arguments are positional, so their order must follow the constructor, which here
                // matches descriptor indices 0 to 7.
                PaywallTextNode(
                    id,
                    text,
                    maxLines,
                    style,
                    visibleIf,
                    animation,
                    onTap,
                    haptic,
                )
            }
        }

        /**
         * With default settings, a node whose only non-default property is text "Hi" is written as
         * just the text element. Reading that back refills every other property with its default,
         * so the round trip gives the same node.
         */
        override fun serialize(encoder: Encoder, value: PaywallTextNode) {
            encoder.encodeStructure(descriptor) {
                // Each check compares against the same default used by the constructor and by
                // deserialize. If one of them changed, an omitted element would decode to a
                // different value than was encoded.
                if (shouldEncodeElementDefault(descriptor, 0) || value.id != "") {
                    encodeStringElement(descriptor, 0, value.id)
                }
                if (shouldEncodeElementDefault(descriptor, 1) || value.text != "") {
                    encodeStringElement(descriptor, 1, value.text)
                }
                // An explicit null is written only when the format asks for defaults. Otherwise a
                // null maxLines is left out, and decoding restores it as null.
                if (shouldEncodeElementDefault(descriptor, 2) || value.maxLines != null) {
                    encodeNullableSerializableElement(descriptor, 2, Int.Companion.serializer(), value.maxLines)
                }
                if (shouldEncodeElementDefault(descriptor, 3) || value.style != null) {
                    encodeNullableSerializableElement(descriptor, 3, PaywallStyle.Serializer, value.style)
                }
                if (shouldEncodeElementDefault(descriptor, 4) || value.visibleIf != null) {
                    encodeNullableSerializableElement(descriptor, 4, PaywallVisibilityRule.PaywallVisibilityRuleSerializer, value.visibleIf)
                }
                if (shouldEncodeElementDefault(descriptor, 5) || value.animation != null) {
                    encodeNullableSerializableElement(descriptor, 5, PaywallAnimation.PaywallAnimationSerializer, value.animation)
                }
                if (shouldEncodeElementDefault(descriptor, 6) || value.onTap != null) {
                    encodeNullableSerializableElement(descriptor, 6, io.beltefen.purchases.PaywallAction.PaywallActionSerializer, value.onTap)
                }
                if (shouldEncodeElementDefault(descriptor, 7) || value.haptic != null) {
                    encodeNullableSerializableElement(descriptor, 7, String.serializer(), value.haptic)
                }
            }
        }

        /**
         * Element order sets the indices used by both methods, and the names are the keys that
         * key-based formats read and write. Marking every element optional lets input that lacks
         * any key still decode.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.PaywallTextNode") {
            element<String>("id", isOptional = true)
            element<String>("text", isOptional = true)
            element<Int?>("maxLines", isOptional = true)
            element<PaywallStyle?>("style", isOptional = true)
            element<PaywallVisibilityRule?>("visibleIf", isOptional = true)
            element<PaywallAnimation?>("animation", isOptional = true)
            element<io.beltefen.purchases.PaywallAction?>("onTap", isOptional = true)
            element<String?>("haptic", isOptional = true)
        }

        /**
         * Entries are listed in descriptor index order. One String serializer is reused for id and
         * text, and its nullable form for haptic.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            val stringSerializer = String.serializer()
            return arrayOf(
                stringSerializer,
                stringSerializer,
                Int.Companion.serializer().nullable,
                PaywallStyle.Serializer.nullable,
                PaywallVisibilityRule.PaywallVisibilityRuleSerializer.nullable,
                PaywallAnimation.PaywallAnimationSerializer.nullable,
                io.beltefen.purchases.PaywallAction.PaywallActionSerializer.nullable,
                stringSerializer.nullable,
            )
        }
    }
}
