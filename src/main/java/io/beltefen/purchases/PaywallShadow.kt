package io.beltefen.purchases

import unnamed.blb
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

@zua
data class PaywallShadow(
    val color: String? = null,
    val radius: Double = 0.0,
    val x: Double? = null,
    val y: Double? = null,
    val opacity: Double? = null,
) {
    companion object {
        fun serializer(): d06<PaywallShadow> = PaywallShadowSerializer

        @JvmStatic
        fun writeSelf(self: PaywallShadow, output: dv1, serialDesc: kua) {
            if (output.s(serialDesc, 0) || self.color != null) output.E(serialDesc, 0, blb.a, self.color)
            // compareTo is used instead of !=. -0.0 compares below 0.0, so a radius of -0.0 is
            // still written. NaN compares above 0.0, so a NaN radius is written as well.
            if (output.s(serialDesc, 1) || self.radius.compareTo(0.0) != 0) output.h(serialDesc, 1, self.radius)
            if (output.s(serialDesc, 2) || self.x != null) output.E(serialDesc, 2, id3.a, self.x)
            if (output.s(serialDesc, 3) || self.y != null) output.E(serialDesc, 3, id3.a, self.y)
            if (output.s(serialDesc, 4) || self.opacity != null) output.E(serialDesc, 4, id3.a, self.opacity)
        }

        object PaywallShadowSerializer : vq4<PaywallShadow> {
            override val descriptor: kua =
                rm8("io.beltefen.purchases.PaywallShadow", this, 5).apply {
                    o("color", true)
                    o("radius", true)
                    o("x", true)
                    o("y", true)
                    o("opacity", true)
                }

            /**
             * radius is the only element without a nullable wrapper, matching its non-null Double
             * field and its direct read at index 1.
             */
            override fun childSerializers(): Array<d06<*>> =
                arrayOf(v21.t(blb.a), id3.a, v21.t(id3.a), v21.t(id3.a), v21.t(id3.a))

            override fun serialize(encoder: yq3, value: PaywallShadow) {
                val output = encoder.c(descriptor)
                writeSelf(value, output, descriptor)
                output.b(descriptor)
            }

            override fun deserialize(decoder: ml2): PaywallShadow {
                val input = decoder.c(descriptor)
                var color: String? = null
                var radius = 0.0
                var x: Double? = null
                var y: Double? = null
                var opacity: Double? = null
                // Bit n marks element n as read: 0x1 color, 0x2 radius, 0x4 x, 0x8 y, 0x10
                // opacity.
                var allMask = 0
                // When this returns true, all five elements are read in index order and every bit
                // is set.
                if (input.k()) {
                    color = input.i(descriptor, 0, blb.a, color)
                    allMask = allMask or 0x1
                    radius = input.G(descriptor, 1)
                    allMask = allMask or 0x2
                    x = input.i(descriptor, 2, id3.a, x)
                    allMask = allMask or 0x4
                    y = input.i(descriptor, 3, id3.a, y)
                    allMask = allMask or 0x8
                    opacity = input.i(descriptor, 4, id3.a, opacity)
                    allMask = allMask or 0x10
                } else {
                    var cont = true
                    while (cont) {
                        // An index repeated before -1 overwrites the earlier value. Any index
                        // outside 0 to 4 throws zmc.
                        when (val i = input.q(descriptor)) {
                            -1 -> cont = false
                            0 -> {
                                color = input.i(descriptor, 0, blb.a, color)
                                allMask = allMask or 0x1
                            }
                            1 -> {
                                radius = input.G(descriptor, 1)
                                allMask = allMask or 0x2
                            }
                            2 -> {
                                x = input.i(descriptor, 2, id3.a, x)
                                allMask = allMask or 0x4
                            }
                            3 -> {
                                y = input.i(descriptor, 3, id3.a, y)
                                allMask = allMask or 0x8
                            }
                            4 -> {
                                opacity = input.i(descriptor, 4, id3.a, opacity)
                                allMask = allMask or 0x10
                            }
                            else -> throw zmc(i)
                        }
                    }
                }
                input.b(descriptor)
                // Fields whose bit is not set in allMask were absent and take their defaults.
                return PaywallShadow(
                    color = if (allMask and 0x1 == 0) null else color,
                    radius = if (allMask and 0x2 == 0) 0.0 else radius,
                    x = if (allMask and 0x4 == 0) null else x,
                    y = if (allMask and 0x8 == 0) null else y,
                    opacity = if (allMask and 0x10 == 0) null else opacity,
                )
            }
        }
    }
}
