package io.beltefen.purchases

import unnamed.ao5
import unnamed.blb
import unnamed.d06
import unnamed.dv1
import unnamed.id3
import unnamed.kua
import unnamed.ml2
import unnamed.rm8
import unnamed.ry0
import unnamed.v21
import unnamed.vq4
import unnamed.yq3
import unnamed.zmc
import unnamed.zua

/**
 * Scroll configuration of a paywall: mode, snapping, auto-paging interval, speed and indicator.
 */
@zua
data class PaywallScroll(
    val mode: String = "none",
    val snap: Boolean? = null,
    val autoPageMs: Int? = null,
    val speed: Double? = null,
    val indicator: Boolean? = null,
) {
    companion object {
        fun serializer(): d06<PaywallScroll> = PaywallScrollSerializer

        @JvmStatic
        fun writeSelf(self: PaywallScroll, output: dv1, serialDesc: kua) {
            // Each field is written when the first check passes or its value differs from the
            // constructor default, so a default mode of "none" and null options can be left out
            // entirely.
            if (output.s(serialDesc, 0) || self.mode != "none") output.w(serialDesc, 0, self.mode)
            if (output.s(serialDesc, 1) || self.snap != null) output.E(serialDesc, 1, ry0.a_4, self.snap)
            if (output.s(serialDesc, 2) || self.autoPageMs != null) output.E(serialDesc, 2, ao5.a, self.autoPageMs)
            if (output.s(serialDesc, 3) || self.speed != null) output.E(serialDesc, 3, id3.a, self.speed)
            if (output.s(serialDesc, 4) || self.indicator != null) output.E(serialDesc, 4, ry0.a_4, self.indicator)
        }

        object PaywallScrollSerializer : vq4<PaywallScroll> {
            override val descriptor: kua =
                rm8("io.beltefen.purchases.PaywallScroll", this, 5).apply {
                    o("mode", true)
                    o("snap", true)
                    o("autoPageMs", true)
                    o("speed", true)
                    o("indicator", true)
                }

            /**
             * Only mode uses a non-nullable serializer, matching its String type; the other four
             * are wrapped because their fields are nullable.
             */
            override fun childSerializers(): Array<d06<*>> =
                arrayOf(blb.a, v21.t(ry0.a_4), v21.t(ao5.a), v21.t(id3.a), v21.t(ry0.a_4))

            override fun serialize(encoder: yq3, value: PaywallScroll) {
                val output = encoder.c(descriptor)
                writeSelf(value, output, descriptor)
                output.b(descriptor)
            }

            override fun deserialize(decoder: ml2): PaywallScroll {
                val input = decoder.c(descriptor)
                var mode: String? = null
                var snap: Boolean? = null
                var autoPageMs: Int? = null
                var speed: Double? = null
                var indicator: Boolean? = null
                // Bit n marks element n as read: 0x1 mode, 0x2 snap, 0x4 autoPageMs, 0x8 speed,
                // 0x10 indicator.
                var allMask = 0
                // When this returns true, all five elements are read once in index order and every
                // bit is set.
                if (input.k()) {
                    mode = input.e(descriptor, 0)
                    allMask = allMask or 0x1
                    snap = input.i(descriptor, 1, ry0.a_4, snap)
                    allMask = allMask or 0x2
                    autoPageMs = input.i(descriptor, 2, ao5.a, autoPageMs)
                    allMask = allMask or 0x4
                    speed = input.i(descriptor, 3, id3.a, speed)
                    allMask = allMask or 0x8
                    indicator = input.i(descriptor, 4, ry0.a_4, indicator)
                    allMask = allMask or 0x10
                } else {
                    var cont = true
                    while (cont) {
                        // Indices can arrive in any order until -1. A repeated index overwrites
                        // the stored value, and an index outside 0 to 4 throws zmc.
                        when (val i = input.q(descriptor)) {
                            -1 -> cont = false
                            0 -> {
                                mode = input.e(descriptor, 0)
                                allMask = allMask or 0x1
                            }
                            1 -> {
                                snap = input.i(descriptor, 1, ry0.a_4, snap)
                                allMask = allMask or 0x2
                            }
                            2 -> {
                                autoPageMs = input.i(descriptor, 2, ao5.a, autoPageMs)
                                allMask = allMask or 0x4
                            }
                            3 -> {
                                speed = input.i(descriptor, 3, id3.a, speed)
                                allMask = allMask or 0x8
                            }
                            4 -> {
                                indicator = input.i(descriptor, 4, ry0.a_4, indicator)
                                allMask = allMask or 0x10
                            }
                            else -> throw zmc(i)
                        }
                    }
                }
                input.b(descriptor)
                // Fields whose bit is not set in allMask were absent and take their defaults.
                return PaywallScroll(
                    mode = if (allMask and 0x1 == 0) "none" else mode!!,
                    snap = if (allMask and 0x2 == 0) null else snap,
                    autoPageMs = if (allMask and 0x4 == 0) null else autoPageMs,
                    speed = if (allMask and 0x8 == 0) null else speed,
                    indicator = if (allMask and 0x10 == 0) null else indicator,
                )
            }
        }
    }
}
