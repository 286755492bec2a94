/*
 * Describes a paywall header with a title, an optional subtitle, logo and hero image links, a hero
 * image height and an alignment, and converts it to and from an encoded form.
 * Serializer.deserialize reads fields by index into locals and records which ones arrived in a bit
 * mask. It then passes that mask to the secondary constructor, which keeps a value only when its
 * bit is set. Encoding goes the other way through the companion's write, which skips fields still
 * equal to their defaults unless output.s asks for them. The indices 0 to 5 follow declaration
 * order and must agree across the descriptor, write, childSerializers and deserialize.
 */
package io.beltefen.purchases

import unnamed.blb
import unnamed.cv1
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
 * Header shown on a paywall. Every field is optional when decoded; absent fields take their
 * defaults.
 */
@zua public data class PaywallHeader(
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
        serializationConstructorMarker: cva?,
    ) : this(
        if ((seen0 and 1) == 0) "" else title!!,
        if ((seen0 and 2) == 0) null else subtitle,
        if ((seen0 and 4) == 0) null else logoUrl,
        if ((seen0 and 8) == 0) null else heroImageUrl,
        if ((seen0 and 16) == 0) null else heroImageHeight,
        if ((seen0 and 32) == 0) null else align,
    )

    public companion object {
        public fun serializer(): d06 = Serializer

        @JvmStatic
        public fun write(self: PaywallHeader, output: dv1, serialDesc: kua) {
            // The default title is the empty string, so it is written only when it is non-empty or
            // output.s returns true for index 0; the five nullable fields below use the same test
            // against null.
            if (output.s(serialDesc, 0) || self.title != "") output.w(serialDesc, 0, self.title)
            if (output.s(serialDesc, 1) || self.subtitle != null) output.E(serialDesc, 1, blb.a, self.subtitle)
            if (output.s(serialDesc, 2) || self.logoUrl != null) output.E(serialDesc, 2, blb.a, self.logoUrl)
            if (output.s(serialDesc, 3) || self.heroImageUrl != null) output.E(serialDesc, 3, blb.a, self.heroImageUrl)
            // heroImageHeight is the one field written with id3.a instead of blb.a, the same
            // pairing childSerializers uses for index 4.
            if (output.s(serialDesc, 4) || self.heroImageHeight != null) output.E(serialDesc, 4, id3.a, self.heroImageHeight)
            if (output.s(serialDesc, 5) || self.align != null) output.E(serialDesc, 5, blb.a, self.align)
        }
    }

    public object Serializer : vq4 {
        override val descriptor: kua

        init {
            // The nth o call fixes the name for index n used by write and deserialize, and the 6
            // passed here is the field count, so adding a field means changing both.
            val serialDesc: rm8 = rm8("io.beltefen.purchases.PaywallHeader", this, 6)
            serialDesc.o("title", true)
            serialDesc.o("subtitle", true)
            serialDesc.o("logoUrl", true)
            serialDesc.o("heroImageUrl", true)
            serialDesc.o("heroImageHeight", true)
            serialDesc.o("align", true)
            descriptor = serialDesc
        }

        /**
         * Entries follow index order: title, which is never null, uses blb.a directly, while each
         * nullable field is passed through v21.t.
         */
        override fun childSerializers(): Array<d06> {
            val blb: blb = blb.a
            return arrayOf(blb, v21.t(blb), v21.t(blb), v21.t(blb), v21.t(id3.a), v21.t(blb))
        }

        /**
         * The cast is unchecked, so any value that is not a PaywallHeader throws
         * ClassCastException, and output.b is called with the same descriptor only after write has
         * finished.
         */
        override fun serialize(encoder: yq3, value: Any?) {
            val self: PaywallHeader = value as PaywallHeader
            val output: dv1 = encoder.c(descriptor)
            PaywallHeader.write(self, output, descriptor)
            output.b(descriptor)
        }

        override fun deserialize(decoder: ml2): PaywallHeader {
            val serialDesc: kua = descriptor
            val input: cv1 = decoder.c(serialDesc)
            var title: String? = null
            var subtitle: String? = null
            var logoUrl: String? = null
            var heroImageUrl: String? = null
            var heroImageHeight: Double? = null
            var align: String? = null
            val seen: Int
            // When input.k() is true, all six fields are read in fixed order and seen becomes 63,
            // binary 111111, so the constructor keeps every value read.
            if (input.k()) {
                title = input.e(serialDesc, 0)
                subtitle = input.i(serialDesc, 1, blb.a, null) as String?
                logoUrl = input.i(serialDesc, 2, blb.a, null) as String?
                heroImageUrl = input.i(serialDesc, 3, blb.a, null) as String?
                heroImageHeight = input.i(serialDesc, 4, id3.a, null) as Double?
                align = input.i(serialDesc, 5, blb.a, null) as String?
                seen = 63
            } else {
                var shouldContinue: Boolean = true
                var seenMask: Int = 0
                // Otherwise, indices come from input.q until it returns -1, and each read sets
                // that field's bit; for example, input holding only title and align gives 1 or 32
                // = 33, so the other four fields take their defaults.
                while (shouldContinue) {
                    val index: Int = input.q(serialDesc)
                    // Any index other than -1 or 0 to 5 reaches the else branch and throws zmc
                    // with that index.
                    when (index) {
                        -1 -> shouldContinue = false
                        0 -> {
                            title = input.e(serialDesc, 0)
                            seenMask = seenMask or 1
                        }
                        1 -> {
                            // The current value is passed in, so if an index repeats, input.i
                            // receives what was read for it earlier.
                            subtitle = input.i(serialDesc, 1, blb.a, subtitle) as String?
                            seenMask = seenMask or 2
                        }
                        2 -> {
                            logoUrl = input.i(serialDesc, 2, blb.a, logoUrl) as String?
                            seenMask = seenMask or 4
                        }
                        3 -> {
                            heroImageUrl = input.i(serialDesc, 3, blb.a, heroImageUrl) as String?
                            seenMask = seenMask or 8
                        }
                        4 -> {
                            heroImageHeight = input.i(serialDesc, 4, id3.a, heroImageHeight) as Double?
                            seenMask = seenMask or 16
                        }
                        5 -> {
                            align = input.i(serialDesc, 5, blb.a, align) as String?
                            seenMask = seenMask or 32
                        }
                        else -> throw zmc(index)
                    }
                }
                seen = seenMask
            }
            // input.b runs once, after every field read and before the object is built.
            input.b(serialDesc)
            // If bit 1 is clear, title may still be null here, but the constructor then
            // substitutes the empty string and never reaches title!!, and the trailing null fills
            // the unused marker parameter.
            return PaywallHeader(seen, title, subtitle, logoUrl, heroImageUrl, heroImageHeight, align, null)
        }
    }
}
