package io.beltefen.purchases

import unnamed.ao5
import unnamed.blb
import unnamed.cva
import unnamed.d06
import unnamed.dv1
import unnamed.kua
import unnamed.ml2
import unnamed.mm8
import unnamed.rm8
import unnamed.v21
import unnamed.vq4
import unnamed.yq3
import unnamed.zmc
import unnamed.zua

/**
 * identifier and document have no defaults and must be present in input; the other four fields are
 * optional.
 */
@zua
data class PaywallResponse(
    val identifier: String,
    val versionId: String = "",
    val versionNumber: Int = 0,
    val publishedAt: String = "",
    val document: PaywallDocument,
    val experiment: PaywallExperimentAssignment? = null,
) {

    // Used by the deserializer: each bit of seen0 marks a field that was present, missing ones take their defaults.
    constructor(
        seen0: Int,
        identifier: String?,
        versionId: String?,
        versionNumber: Int,
        publishedAt: String?,
        document: PaywallDocument?,
        experiment: PaywallExperimentAssignment?,
        serializationConstructorMarker: cva?,
    ) : this(
        identifier = run {
            // identifier (bit 0) and document (bit 4) are required
            if (17 != (seen0 and 0x11)) mm8.a(seen0, 17, Serializer.descriptor)
            // Example: seen0 0x13 passes the mask check, while 0x03 does not because document's
            // bit 0x10 is clear.
            identifier!!
        },
        versionId = if ((seen0 and 2) == 0) "" else versionId!!,
        versionNumber = if ((seen0 and 4) == 0) 0 else versionNumber,
        publishedAt = if ((seen0 and 8) == 0) "" else publishedAt!!,
        document = document!!,
        experiment = if ((seen0 and 0x20) == 0) null else experiment,
    )

    companion object {
        fun serializer(): d06<PaywallResponse> = Serializer

        @JvmStatic
        fun writeSelf(self: PaywallResponse, output: dv1, serialDesc: kua) {
            // identifier and document are always written with no default check, matching their
            // required status in the descriptor.
            output.w(serialDesc, 0, self.identifier)
            if (output.s(serialDesc, 1) || self.versionId != "") output.w(serialDesc, 1, self.versionId)
            if (output.s(serialDesc, 2) || self.versionNumber != 0) output.e(serialDesc, 2, self.versionNumber)
            if (output.s(serialDesc, 3) || self.publishedAt != "") output.w(serialDesc, 3, self.publishedAt)
            // document uses y rather than E because it is non-nullable.
            output.y(serialDesc, 4, PaywallDocument.Serializer, self.document)
            if (output.s(serialDesc, 5) || self.experiment != null) output.E(serialDesc, 5, PaywallExperimentAssignment.Serializer, self.experiment)
        }
    }

    object Serializer : vq4<PaywallResponse> {
        override val descriptor: kua = rm8("io.beltefen.purchases.PaywallResponse", this, 6).also {
            // Only identifier (index 0) and document (index 4) are flagged false; this matches the
            // 0x11 mask checked in the seen0 constructor.
            it.o("identifier", false)
            it.o("versionId", true)
            it.o("versionNumber", true)
            it.o("publishedAt", true)
            it.o("document", false)
            it.o("experiment", true)
        }

        override fun serialize(encoder: yq3, value: PaywallResponse) {
            val serialDesc = descriptor
            val output = encoder.c(serialDesc)
            writeSelf(value, output, serialDesc)
            output.b(serialDesc)
        }

        override fun typeParametersSerializers(): Array<d06<*>> = super.typeParametersSerializers()

        /**
         * Order must follow descriptor indices. Only experiment is wrapped in v21.t, because it is
         * the one nullable field.
         */
        override fun childSerializers(): Array<d06<*>> = arrayOf(
            blb.a,
            blb.a,
            ao5.a,
            blb.a,
            PaywallDocument.Serializer,
            v21.t(PaywallExperimentAssignment.Serializer),
        )

        override fun deserialize(decoder: ml2): PaywallResponse {
            val serialDesc = descriptor
            val input = decoder.c(serialDesc)
            if (input.k()) {
                val identifier = input.e(serialDesc, 0)
                val versionId = input.e(serialDesc, 1)
                val versionNumber = input.h(serialDesc, 2)
                val publishedAt = input.e(serialDesc, 3)
                // The cast to a non-null type fails if s returns null.
                val document = input.s(serialDesc, 4, PaywallDocument.Serializer, null) as PaywallDocument
                val experiment = input.i(serialDesc, 5, PaywallExperimentAssignment.Serializer, null) as PaywallExperimentAssignment?
                input.b(serialDesc)
                return PaywallResponse(identifier, versionId, versionNumber, publishedAt, document, experiment)
            } else {
                var index = 0
                var processing = true
                var identifier: String? = null
                var versionId: String? = null
                var versionNumber = 0
                var publishedAt: String? = null
                var document: PaywallDocument? = null
                var experiment: PaywallExperimentAssignment? = null
                while (processing) {
                    val idx = input.q(serialDesc)
                    when (idx) {
                        -1 -> processing = false
                        0 -> { identifier = input.e(serialDesc, 0); index = index or (1 shl 0) }
                        1 -> { versionId = input.e(serialDesc, 1); index = index or (1 shl 1) }
                        2 -> { versionNumber = input.h(serialDesc, 2); index = index or (1 shl 2) }
                        3 -> { publishedAt = input.e(serialDesc, 3); index = index or (1 shl 3) }
                        // The previous document is passed back in, so a repeated index 4 hands s
                        // the earlier value.
                        4 -> { document = input.s(serialDesc, 4, PaywallDocument.Serializer, document) as PaywallDocument; index = index or (1 shl 4) }
                        5 -> { experiment = input.i(serialDesc, 5, PaywallExperimentAssignment.Serializer, experiment) as PaywallExperimentAssignment?; index = index or (1 shl 5) }
                        else -> throw zmc(idx)
                    }
                }
                input.b(serialDesc)
                // If bit 0 or bit 4 is missing from index, the seen0 constructor calls mm8.a with
                // the mask before anything else is checked.
                return PaywallResponse(index, identifier, versionId, versionNumber, publishedAt, document, experiment, null)
            }
        }
    }
}
