/*
 * Describes a paywall node that shows an icon picked by name, together with the id, style,
 * visibility rule, animation, tap action and haptic value it overrides from PaywallNode, and
 * converts it to and from an encoded form. Serializer.deserialize collects fields by index along
 * with a presence mask. The secondary constructor turns that mask into a complete object, giving
 * defaults to missing fields. Encoding goes through the companion's write, which leaves out fields
 * still at their defaults unless output.shouldEncodeElementDefault requests them. Nested fields delegate to the serializers
 * of PaywallStyle, PaywallVisibilityRule, PaywallAnimation and PaywallAction, and the seven
 * indices must agree across every method here.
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
 * Paywall node that shows an icon chosen by [name].
 */
@Serializable(with = PaywallIconNode.Serializer::class) public data class PaywallIconNode(
    public override val id: String = "",
    public val name: String = "",
    public override val style: PaywallStyle? = null,
    public override val visibleIf: PaywallVisibilityRule? = null,
    public override val animation: PaywallAnimation? = null,
    public override val onTap: PaywallAction? = null,
    public override val haptic: String? = null,
) : PaywallNode() {
    /**
     * Used by the deserializer: each bit of [seen0] marks a field that was present in the input,
     * in declaration order. Fields whose bit is clear take their defaults.
     */
    public constructor(
        seen0: Int,
        id: String?,
        name: String?,
        style: PaywallStyle?,
        visibleIf: PaywallVisibilityRule?,
        animation: PaywallAnimation?,
        onTap: PaywallAction?,
        haptic: String?,
        serializationConstructorMarker: Nothing?,
    ) : this(
        if ((seen0 and 1) == 0) "" else id!!,
        if ((seen0 and 2) == 0) "" else name!!,
        if ((seen0 and 4) == 0) null else style,
        if ((seen0 and 8) == 0) null else visibleIf,
        if ((seen0 and 16) == 0) null else animation,
        if ((seen0 and 32) == 0) null else onTap,
        if ((seen0 and 64) == 0) null else haptic,
    )

    public companion object {
        @JvmStatic
        public fun write(self: PaywallIconNode, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // id and name both default to the empty string, so each is compared with "", while the
            // five nullable fields are compared with null.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.id != "") output.encodeStringElement(serialDesc, 0, self.id)
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.name != "") output.encodeStringElement(serialDesc, 1, self.name)
            // Nested values go through their own types' serializers, and when output.shouldEncodeElementDefault forces the
            // field, a null value is still handed to output.encodeNullableSerializableElement.
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.style != null) output.encodeNullableSerializableElement(serialDesc, 2, PaywallStyle.Serializer, self.style)
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.visibleIf != null) output.encodeNullableSerializableElement(serialDesc, 3, PaywallVisibilityRule.PaywallVisibilityRuleSerializer, self.visibleIf)
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.animation != null) output.encodeNullableSerializableElement(serialDesc, 4, PaywallAnimation.PaywallAnimationSerializer, self.animation)
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.onTap != null) output.encodeNullableSerializableElement(serialDesc, 5, PaywallAction.PaywallActionSerializer, self.onTap)
            if (output.shouldEncodeElementDefault(serialDesc, 6) || self.haptic != null) output.encodeNullableSerializableElement(serialDesc, 6, String.serializer(), self.haptic)
        }
    }

    public object Serializer : GeneratedSerializer<PaywallIconNode> {
        // The order of the element calls fixes indices 0 to 6 for
        // write and deserialize.
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.PaywallIconNode") {
            element<String>("id", isOptional = true)
            element<String>("name", isOptional = true)
            element<PaywallStyle?>("style", isOptional = true)
            element<PaywallVisibilityRule?>("visibleIf", isOptional = true)
            element<PaywallAnimation?>("animation", isOptional = true)
            element<PaywallAction?>("onTap", isOptional = true)
            element<String?>("haptic", isOptional = true)
        }

        /**
         * Only id and name use String.serializer() directly; every nullable field, including the String haptic, is
         * passed through .nullable.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            val stringSerializer: KSerializer<String> = String.serializer()
            return arrayOf(
                stringSerializer,
                stringSerializer,
                PaywallStyle.Serializer.nullable,
                PaywallVisibilityRule.PaywallVisibilityRuleSerializer.nullable,
                PaywallAnimation.PaywallAnimationSerializer.nullable,
                PaywallAction.PaywallActionSerializer.nullable,
                stringSerializer.nullable,
            )
        }

        /**
         * output.endStructure follows write with the same descriptor.
         */
        override fun serialize(encoder: Encoder, value: PaywallIconNode) {
            val output: CompositeEncoder = encoder.beginStructure(descriptor)
            PaywallIconNode.write(value, output, descriptor)
            output.endStructure(descriptor)
        }

        override fun deserialize(decoder: Decoder): PaywallIconNode {
            val serialDesc: SerialDescriptor = descriptor
            val input: CompositeDecoder = decoder.beginStructure(serialDesc)
            var id: String? = null
            var name: String? = null
            var style: PaywallStyle? = null
            var visibleIf: PaywallVisibilityRule? = null
            var animation: PaywallAnimation? = null
            var onTap: PaywallAction? = null
            var haptic: String? = null
            val seen: Int
            // When input.decodeSequentially() is true, all seven fields are read in order and seen becomes 127,
            // binary 1111111, marking every field present.
            if (input.decodeSequentially()) {
                id = input.decodeStringElement(serialDesc, 0)
                name = input.decodeStringElement(serialDesc, 1)
                style = input.decodeNullableSerializableElement(serialDesc, 2, PaywallStyle.Serializer, null)
                visibleIf = input.decodeNullableSerializableElement(serialDesc, 3, PaywallVisibilityRule.PaywallVisibilityRuleSerializer, null)
                animation = input.decodeNullableSerializableElement(serialDesc, 4, PaywallAnimation.PaywallAnimationSerializer, null)
                onTap = input.decodeNullableSerializableElement(serialDesc, 5, PaywallAction.PaywallActionSerializer, null)
                haptic = input.decodeNullableSerializableElement(serialDesc, 6, String.serializer(), null)
                seen = 127
            } else {
                var shouldContinue: Boolean = true
                var seenMask: Int = 0
                // Otherwise, fields arrive in whatever order input.decodeElementIndex gives until it returns DECODE_DONE;
                // input holding only name and onTap yields seenMask 2 or 32 = 34, so id becomes ""
                // and style, visibleIf, animation and haptic stay null.
                while (shouldContinue) {
                    val index: Int = input.decodeElementIndex(serialDesc)
                    // An index outside 0 to 6, other than DECODE_DONE, falls to the else branch and throws
                    // SerializationException.
                    when (index) {
                        CompositeDecoder.DECODE_DONE -> shouldContinue = false
                        0 -> {
                            id = input.decodeStringElement(serialDesc, 0)
                            seenMask = seenMask or 1
                        }
                        1 -> {
                            name = input.decodeStringElement(serialDesc, 1)
                            seenMask = seenMask or 2
                        }
                        2 -> {
                            // Each nested read passes the field's current value, so a repeated
                            // index gives input.decodeNullableSerializableElement the object decoded before.
                            style = input.decodeNullableSerializableElement(serialDesc, 2, PaywallStyle.Serializer, style)
                            seenMask = seenMask or 4
                        }
                        3 -> {
                            visibleIf = input.decodeNullableSerializableElement(serialDesc, 3, PaywallVisibilityRule.PaywallVisibilityRuleSerializer, visibleIf)
                            seenMask = seenMask or 8
                        }
                        4 -> {
                            animation = input.decodeNullableSerializableElement(serialDesc, 4, PaywallAnimation.PaywallAnimationSerializer, animation)
                            seenMask = seenMask or 16
                        }
                        5 -> {
                            onTap = input.decodeNullableSerializableElement(serialDesc, 5, PaywallAction.PaywallActionSerializer, onTap)
                            seenMask = seenMask or 32
                        }
                        6 -> {
                            haptic = input.decodeNullableSerializableElement(serialDesc, 6, String.serializer(), haptic)
                            seenMask = seenMask or 64
                        }
                        else -> throw SerializationException("An unknown field for index $index")
                    }
                }
                seen = seenMask
            }
            // input.endStructure is called once, after the last field is read.
            input.endStructure(serialDesc)
            // The constructor swaps in "" for id or name when their bits are clear, so the null
            // locals never reach the !! checks.
            return PaywallIconNode(seen, id, name, style, visibleIf, animation, onTap, haptic, null)
        }
    }
}
