/*
 * Describes a paywall node that shows an icon picked by name, together with the id, style,
 * visibility rule, animation, tap action and haptic value it overrides from PaywallNode, and
 * converts it to and from an encoded form. Serializer.deserialize collects fields by index along
 * with a presence mask. The secondary constructor turns that mask into a complete object, giving
 * defaults to missing fields. Encoding goes through the companion's write, which leaves out fields
 * still at their defaults unless output.s requests them. Nested fields delegate to the serializers
 * of PaywallStyle, PaywallVisibilityRule, PaywallAnimation and PaywallAction, and the seven
 * indices must agree across every method here.
 */
package io.beltefen.purchases

import unnamed.blb
import unnamed.cv1
import unnamed.cva
import unnamed.d06
import unnamed.dv1
import unnamed.kua
import unnamed.ml2
import unnamed.rm8
import unnamed.v21
import unnamed.vq4
import unnamed.yq3
import unnamed.zmc
import unnamed.zua

/**
 * Paywall node that shows an icon chosen by [name].
 */
@zua public data class PaywallIconNode(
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
        serializationConstructorMarker: cva?,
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
        // Returns the Serializer object below.
        public fun serializer(): d06 = Serializer

        @JvmStatic
        public fun write(self: PaywallIconNode, output: dv1, serialDesc: kua) {
            // id and name both default to the empty string, so each is compared with "", while the
            // five nullable fields are compared with null.
            if (output.s(serialDesc, 0) || self.id != "") output.w(serialDesc, 0, self.id)
            if (output.s(serialDesc, 1) || self.name != "") output.w(serialDesc, 1, self.name)
            // Nested values go through their own types' serializers, and when output.s forces the
            // field, a null value is still handed to output.E.
            if (output.s(serialDesc, 2) || self.style != null) output.E(serialDesc, 2, PaywallStyle.Serializer, self.style)
            if (output.s(serialDesc, 3) || self.visibleIf != null) output.E(serialDesc, 3, PaywallVisibilityRule.PaywallVisibilityRuleSerializer, self.visibleIf)
            if (output.s(serialDesc, 4) || self.animation != null) output.E(serialDesc, 4, PaywallAnimation.PaywallAnimationSerializer, self.animation)
            if (output.s(serialDesc, 5) || self.onTap != null) output.E(serialDesc, 5, PaywallAction.PaywallActionSerializer, self.onTap)
            if (output.s(serialDesc, 6) || self.haptic != null) output.E(serialDesc, 6, blb.a, self.haptic)
        }
    }

    public object Serializer : vq4 {
        override val descriptor: kua

        init {
            // The 7 is the field count, and the order of the o calls fixes indices 0 to 6 for
            // write and deserialize.
            val serialDesc: rm8 = rm8("io.beltefen.purchases.PaywallIconNode", this, 7)
            serialDesc.o("id", true)
            serialDesc.o("name", true)
            serialDesc.o("style", true)
            serialDesc.o("visibleIf", true)
            serialDesc.o("animation", true)
            serialDesc.o("onTap", true)
            serialDesc.o("haptic", true)
            descriptor = serialDesc
        }

        /**
         * Only id and name use blb directly; every nullable field, including the String haptic, is
         * passed through v21.t.
         */
        override fun childSerializers(): Array<d06> {
            val blb: blb = blb.a
            return arrayOf(
                blb,
                blb,
                v21.t(PaywallStyle.Serializer),
                v21.t(PaywallVisibilityRule.PaywallVisibilityRuleSerializer),
                v21.t(PaywallAnimation.PaywallAnimationSerializer),
                v21.t(PaywallAction.PaywallActionSerializer),
                v21.t(blb),
            )
        }

        /**
         * The cast is unchecked, so passing any other PaywallNode type throws ClassCastException,
         * and output.b follows write with the same descriptor.
         */
        override fun serialize(encoder: yq3, value: Any?) {
            val self: PaywallIconNode = value as PaywallIconNode
            val output: dv1 = encoder.c(descriptor)
            PaywallIconNode.write(self, output, descriptor)
            output.b(descriptor)
        }

        override fun deserialize(decoder: ml2): PaywallIconNode {
            val serialDesc: kua = descriptor
            val input: cv1 = decoder.c(serialDesc)
            var id: String? = null
            var name: String? = null
            var style: PaywallStyle? = null
            var visibleIf: PaywallVisibilityRule? = null
            var animation: PaywallAnimation? = null
            var onTap: PaywallAction? = null
            var haptic: String? = null
            val seen: Int
            // When input.k() is true, all seven fields are read in order and seen becomes 127,
            // binary 1111111, marking every field present.
            if (input.k()) {
                id = input.e(serialDesc, 0)
                name = input.e(serialDesc, 1)
                style = input.i(serialDesc, 2, PaywallStyle.Serializer, null) as PaywallStyle?
                visibleIf = input.i(serialDesc, 3, PaywallVisibilityRule.PaywallVisibilityRuleSerializer, null) as PaywallVisibilityRule?
                animation = input.i(serialDesc, 4, PaywallAnimation.PaywallAnimationSerializer, null) as PaywallAnimation?
                onTap = input.i(serialDesc, 5, PaywallAction.PaywallActionSerializer, null) as PaywallAction?
                haptic = input.i(serialDesc, 6, blb.a, null) as String?
                seen = 127
            } else {
                var shouldContinue: Boolean = true
                var seenMask: Int = 0
                // Otherwise, fields arrive in whatever order input.q gives until it returns -1;
                // input holding only name and onTap yields seenMask 2 or 32 = 34, so id becomes ""
                // and style, visibleIf, animation and haptic stay null.
                while (shouldContinue) {
                    val index: Int = input.q(serialDesc)
                    // An index outside 0 to 6, other than -1, falls to the else branch and throws
                    // zmc.
                    when (index) {
                        -1 -> shouldContinue = false
                        0 -> {
                            id = input.e(serialDesc, 0)
                            seenMask = seenMask or 1
                        }
                        1 -> {
                            name = input.e(serialDesc, 1)
                            seenMask = seenMask or 2
                        }
                        2 -> {
                            // Each nested read passes the field's current value, so a repeated
                            // index gives input.i the object decoded before.
                            style = input.i(serialDesc, 2, PaywallStyle.Serializer, style) as PaywallStyle?
                            seenMask = seenMask or 4
                        }
                        3 -> {
                            visibleIf = input.i(serialDesc, 3, PaywallVisibilityRule.PaywallVisibilityRuleSerializer, visibleIf) as PaywallVisibilityRule?
                            seenMask = seenMask or 8
                        }
                        4 -> {
                            animation = input.i(serialDesc, 4, PaywallAnimation.PaywallAnimationSerializer, animation) as PaywallAnimation?
                            seenMask = seenMask or 16
                        }
                        5 -> {
                            onTap = input.i(serialDesc, 5, PaywallAction.PaywallActionSerializer, onTap) as PaywallAction?
                            seenMask = seenMask or 32
                        }
                        6 -> {
                            haptic = input.i(serialDesc, 6, blb.a, haptic) as String?
                            seenMask = seenMask or 64
                        }
                        else -> throw zmc(index)
                    }
                }
                seen = seenMask
            }
            // input.b is called once, after the last field is read.
            input.b(serialDesc)
            // The constructor swaps in "" for id or name when their bits are clear, so the null
            // locals never reach the !! checks.
            return PaywallIconNode(seen, id, name, style, visibleIf, animation, onTap, haptic, null)
        }
    }
}
