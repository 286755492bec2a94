package io.beltefen.purchases

import unnamed.ao5
import unnamed.blb
import unnamed.cva
import unnamed.d06
import unnamed.dv1
import unnamed.id3
import unnamed.kua
import unnamed.ml2
import unnamed.rm8
import unnamed.v21
import unnamed.vq4
import unnamed.yq3
import unnamed.zmc
import unnamed.zua

/**
 * Every property has a default, so an input with no fields at all decodes to a node with empty id,
 * value 0.0 and all other fields null.
 */
@zua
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
        serializationConstructorMarker: cva?,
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
        fun serializer(): d06<PaywallRatingNode> = Serializer

        @JvmStatic
        fun writeSelf(self: PaywallRatingNode, output: dv1, serialDesc: kua) {
            // Each field is written when s(...) returns true or when it differs from its default;
            // the default values here must match the primary constructor's defaults.
            if (output.s(serialDesc, 0) || self.id != "") output.w(serialDesc, 0, self.id)
            // compareTo is used instead of !=, so -0.0 and NaN both count as non-default and are
            // written.
            if (output.s(serialDesc, 1) || self.value.compareTo(0.0) != 0) output.h(serialDesc, 1, self.value)
            if (output.s(serialDesc, 2) || self.max != null) output.E(serialDesc, 2, ao5.a, self.max)
            if (output.s(serialDesc, 3) || self.label != null) output.E(serialDesc, 3, blb.a, self.label)
            if (output.s(serialDesc, 4) || self.style != null) output.E(serialDesc, 4, PaywallStyle.Serializer, self.style)
            if (output.s(serialDesc, 5) || self.visibleIf != null) output.E(serialDesc, 5, PaywallVisibilityRule.Serializer, self.visibleIf)
            if (output.s(serialDesc, 6) || self.animation != null) output.E(serialDesc, 6, PaywallAnimation.Serializer, self.animation)
            if (output.s(serialDesc, 7) || self.onTap != null) output.E(serialDesc, 7, PaywallAction.Serializer, self.onTap)
            if (output.s(serialDesc, 8) || self.haptic != null) output.E(serialDesc, 8, blb.a, self.haptic)
        }
    }

    object Serializer : vq4<PaywallRatingNode> {
        /**
         * The element count 9 must match indices 0..8 and the seen0 bits 1..0x100; every element
         * is flagged true, so none is required.
         */
        override val descriptor: kua = rm8("io.beltefen.purchases.PaywallRatingNode", this, 9).also {
            it.o("id", true)
            it.o("value", true)
            it.o("max", true)
            it.o("label", true)
            it.o("style", true)
            it.o("visibleIf", true)
            it.o("animation", true)
            it.o("onTap", true)
            it.o("haptic", true)
        }

        override fun serialize(encoder: yq3, value: PaywallRatingNode) {
            val serialDesc = descriptor
            val output = encoder.c(serialDesc)
            writeSelf(value, output, serialDesc)
            output.b(serialDesc)
        }

        override fun typeParametersSerializers(): Array<d06<*>> = super.typeParametersSerializers()

        /**
         * Entries follow descriptor index order. Indices 2–8 are the nullable fields and go
         * through v21.t; id and value do not.
         */
        override fun childSerializers(): Array<d06<*>> = arrayOf(
            blb.a,
            id3.a,
            v21.t(ao5.a),
            v21.t(blb.a),
            v21.t(PaywallStyle.Serializer),
            v21.t(PaywallVisibilityRule.Serializer),
            v21.t(PaywallAnimation.Serializer),
            v21.t(PaywallAction.Serializer),
            v21.t(blb.a),
        )

        override fun deserialize(decoder: ml2): PaywallRatingNode {
            val serialDesc = descriptor
            val input = decoder.c(serialDesc)
            // When k() is true, the fields are read once each in index order and no presence mask
            // is kept, so the primary constructor receives every value.
            if (input.k()) {
                val id = input.e(serialDesc, 0)
                val value = input.G(serialDesc, 1)
                val max = input.i(serialDesc, 2, ao5.a, null) as Int?
                val label = input.i(serialDesc, 3, blb.a, null) as String?
                val style = input.i(serialDesc, 4, PaywallStyle.Serializer, null) as PaywallStyle?
                val visibleIf = input.i(serialDesc, 5, PaywallVisibilityRule.Serializer, null) as PaywallVisibilityRule?
                val animation = input.i(serialDesc, 6, PaywallAnimation.Serializer, null) as PaywallAnimation?
                val onTap = input.i(serialDesc, 7, PaywallAction.Serializer, null) as PaywallAction?
                val haptic = input.i(serialDesc, 8, blb.a, null) as String?
                input.b(serialDesc)
                return PaywallRatingNode(id, value, max, label, style, visibleIf, animation, onTap, haptic)
            } else {
                var index = 0
                var processing = true
                var id: String? = null
                var value = 0.0
                var max: Int? = null
                var label: String? = null
                var style: PaywallStyle? = null
                var visibleIf: PaywallVisibilityRule? = null
                var animation: PaywallAnimation? = null
                var onTap: PaywallAction? = null
                var haptic: String? = null
                while (processing) {
                    val idx = input.q(serialDesc)
                    // q returns element indices in any order; -1 ends the loop, and any index
                    // outside 0..8 throws zmc with that index.
                    when (idx) {
                        -1 -> processing = false
                        // Each branch sets the bit for its index, so the mask records which fields
                        // actually appeared.
                        0 -> { id = input.e(serialDesc, 0); index = index or (1 shl 0) }
                        1 -> { value = input.G(serialDesc, 1); index = index or (1 shl 1) }
                        // The current value is passed back in, so a repeated index hands i the
                        // earlier result.
                        2 -> { max = input.i(serialDesc, 2, ao5.a, max) as Int?; index = index or (1 shl 2) }
                        3 -> { label = input.i(serialDesc, 3, blb.a, label) as String?; index = index or (1 shl 3) }
                        4 -> { style = input.i(serialDesc, 4, PaywallStyle.Serializer, style) as PaywallStyle?; index = index or (1 shl 4) }
                        5 -> { visibleIf = input.i(serialDesc, 5, PaywallVisibilityRule.Serializer, visibleIf) as PaywallVisibilityRule?; index = index or (1 shl 5) }
                        6 -> { animation = input.i(serialDesc, 6, PaywallAnimation.Serializer, animation) as PaywallAnimation?; index = index or (1 shl 6) }
                        7 -> { onTap = input.i(serialDesc, 7, PaywallAction.Serializer, onTap) as PaywallAction?; index = index or (1 shl 7) }
                        8 -> { haptic = input.i(serialDesc, 8, blb.a, haptic) as String?; index = index or (1 shl 8) }
                        else -> throw zmc(idx)
                    }
                }
                input.b(serialDesc)
                // Example: if only id and value appear, index is 0b11 = 3, and max through haptic
                // take their defaults. id stays null only when bit 0 is clear, so the !! in the
                // mask constructor is not reached.
                return PaywallRatingNode(index, id, value, max, label, style, visibleIf, animation, onTap, haptic, null)
            }
        }
    }
}
