/*
 * Describes the customer center's look as seven settings and converts it to and from a serialized
 * form: a mode string that defaults to "system", plus six optional colour, logo and radius values.
 * The nested Serializer registers the seven elements by index. It decodes them into locals while
 * recording which ones arrived in a bit mask, then passes that mask to the secondary constructor,
 * which fills in defaults for the rest. Encoding goes through writeSelf, which leaves out values
 * still at their defaults. Element indices 0 to 6 must stay the same in the descriptor,
 * childSerializers, deserialize and writeSelf.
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
 * Holds the appearance settings of the customer center.
 */
@zua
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
        serializationConstructorMarker: cva?,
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
    object Serializer : vq4<CustomerCenterAppearance> {
        override val descriptor: kua

        init {
            // The order of the o calls fixes element indices 0 to 6, which must match the bit
            // values 1 to 64 in the secondary constructor and writeSelf; every element is
            // registered with true, and every property has a default.
            val classDescriptor = rm8("io.beltefen.purchases.CustomerCenterAppearance", this, 7)
            classDescriptor.o("mode", true)
            classDescriptor.o("accentColor", true)
            classDescriptor.o("backgroundColor", true)
            classDescriptor.o("cardColor", true)
            classDescriptor.o("textColor", true)
            classDescriptor.o("logoUrl", true)
            classDescriptor.o("cornerRadius", true)
            descriptor = classDescriptor
        }

        /**
         * One entry per element in index order; mode's entry is blb.a on its own, while the six
         * nullable properties get theirs through v21.t.
         */
        override fun childSerializers(): Array<d06<*>> = arrayOf(
            blb.a,
            v21.t(blb.a),
            v21.t(blb.a),
            v21.t(blb.a),
            v21.t(blb.a),
            v21.t(blb.a),
            v21.t(id3.a),
        )

        override fun deserialize(decoder: ml2): CustomerCenterAppearance {
            val input: cv1 = decoder.c(descriptor)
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

            // When k() is true, every element is read once in index order with no earlier value,
            // and flag becomes 127, all seven bits, so no default is applied.
            if (input.k()) {
                mode = input.e(descriptor, 0)
                accentColor = input.i(descriptor, 1, blb.a, null)
                backgroundColor = input.i(descriptor, 2, blb.a, null)
                cardColor = input.i(descriptor, 3, blb.a, null)
                textColor = input.i(descriptor, 4, blb.a, null)
                logoUrl = input.i(descriptor, 5, blb.a, null)
                cornerRadius = input.i(descriptor, 6, id3.a, null)

                flag = 127
            } else {
                // Otherwise indices arrive in any order until -1. An index read twice overwrites
                // the earlier value, which is passed in as the last argument, and its bit stays
                // set. An index outside 0 to 6 throws zmc with that index.
                loop@ while (true) {
                    when (val elementIndex = input.q(descriptor)) {
                        // no more elements
                        -1 -> break@loop
                        0 -> {
                            mode = input.e(descriptor, 0)
                            flag = flag or 1
                        }
                        1 -> {
                            accentColor = input.i(descriptor, 1, blb.a, accentColor)
                            flag = flag or 2
                        }
                        2 -> {
                            backgroundColor = input.i(descriptor, 2, blb.a, backgroundColor)
                            flag = flag or 4
                        }
                        3 -> {
                            cardColor = input.i(descriptor, 3, blb.a, cardColor)
                            flag = flag or 8
                        }
                        4 -> {
                            textColor = input.i(descriptor, 4, blb.a, textColor)
                            flag = flag or 16
                        }
                        5 -> {
                            logoUrl = input.i(descriptor, 5, blb.a, logoUrl)
                            flag = flag or 32
                        }
                        6 -> {
                            cornerRadius = input.i(descriptor, 6, id3.a, cornerRadius)
                            flag = flag or 64
                        }
                        else -> throw zmc(elementIndex)
                    }
                }
            }
            // Called on both paths, after the last element and before the object is built.
            input.b(descriptor)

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
         * Opens the structure with c, lets writeSelf choose which elements to emit, then closes it
         * with b.
         */
        override fun serialize(encoder: yq3, value: CustomerCenterAppearance) {
            val output: dv1 = encoder.c(descriptor)
            CustomerCenterAppearance.writeSelf(value, output, descriptor)
            output.b(descriptor)
        }
    }

    companion object {
        /**
         * Writes only the values that differ from their defaults, unless the output asks for defaults too.
         */
        @JvmStatic
        fun writeSelf(self: CustomerCenterAppearance, output: dv1, serialDesc: kua) {
            // mode is compared with "system", its default, and the six others with null, so a
            // value left at its default is skipped unless s returns true for that index.
            if (output.s(serialDesc, 0) || self.mode != "system") {
                output.w(serialDesc, 0, self.mode)
            }
            if (output.s(serialDesc, 1) || self.accentColor != null) {
                output.E(serialDesc, 1, blb.a, self.accentColor)
            }
            if (output.s(serialDesc, 2) || self.backgroundColor != null) {
                output.E(serialDesc, 2, blb.a, self.backgroundColor)
            }
            if (output.s(serialDesc, 3) || self.cardColor != null) {
                output.E(serialDesc, 3, blb.a, self.cardColor)
            }
            if (output.s(serialDesc, 4) || self.textColor != null) {
                output.E(serialDesc, 4, blb.a, self.textColor)
            }
            if (output.s(serialDesc, 5) || self.logoUrl != null) {
                output.E(serialDesc, 5, blb.a, self.logoUrl)
            }
            if (output.s(serialDesc, 6) || self.cornerRadius != null) {
                output.E(serialDesc, 6, id3.a, self.cornerRadius)
            }
        }

        /**
         * Returns the same Serializer object on every call.
         */
        fun serializer(): d06<CustomerCenterAppearance> = Serializer
    }

}
