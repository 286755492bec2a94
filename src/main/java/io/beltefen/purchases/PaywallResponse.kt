/*
 * Models a paywall response whose identifier and document must be present and whose version fields
 * and experiment fall back to defaults, with a KSerializer that maps these six fields to indices 0
 * to 5. Serializer.serialize hands the structure to writeSelf, which always writes the two
 * required fields and writes the rest only when they differ from their defaults or the format
 * keeps defaults. Serializer.deserialize either reads every field in order or loops over element
 * indices while building a presence mask. The mask constructor then rejects input lacking index 0
 * or 4 through throwMissingFieldException.
 */
@file:OptIn(InternalSerializationApi::class)

package io.beltefen.purchases

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.internal.throwMissingFieldException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * identifier and document have no defaults, so code building a response directly must supply both;
 * versionId and publishedAt default to "", versionNumber to 0 and experiment to null.
 */
@Serializable(with = PaywallResponse.Serializer::class)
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
        serializationConstructorMarker: Nothing?,
    ) : this(
        identifier = kotlin.run {
            // identifier (bit 0) and document (bit 4) are required
            if (17 != (seen0 and 0x11)) throwMissingFieldException(seen0, 17, Serializer.descriptor)
            // Example: identifier and document only give seen0 = 0b010001 = 17, which passes;
            // identifier alone gives 1, and 1 and 0x11 is 1, so the call throws. Once the check
            // passes, bit 0 is set and identifier was assigned, so this !! does not fail.
            identifier!!
        },
        versionId = if ((seen0 and 2) == 0) "" else versionId!!,
        versionNumber = if ((seen0 and 4) == 0) 0 else versionNumber,
        publishedAt = if ((seen0 and 8) == 0) "" else publishedAt!!,
        document = document!!,
        experiment = if ((seen0 and 0x20) == 0) null else experiment,
    )

    companion object {
        // Serializer.serialize calls writeSelf after beginStructure and before endStructure.
        @JvmStatic
        fun writeSelf(self: PaywallResponse, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // identifier is written unconditionally because the descriptor marks it non-optional
            // and it has no default to omit.
            output.encodeStringElement(serialDesc, 0, self.identifier)
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.versionId != "") output.encodeStringElement(serialDesc, 1, self.versionId)
            // An explicit versionNumber of 0 is skipped unless the format keeps defaults, and it
            // reads back as 0 through the mask constructor's default.
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.versionNumber != 0) output.encodeIntElement(serialDesc, 2, self.versionNumber)
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.publishedAt != "") output.encodeStringElement(serialDesc, 3, self.publishedAt)
            // document uses encodeSerializableElement rather than encodeNullableSerializableElement because it is non-nullable.
            output.encodeSerializableElement(serialDesc, 4, PaywallDocument.Serializer, self.document)
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.experiment != null) output.encodeNullableSerializableElement(serialDesc, 5, PaywallExperimentAssignment.Serializer, self.experiment)
        }
    }

    object Serializer : GeneratedSerializer<PaywallResponse> {
        /**
         * identifier and document are the only elements with isOptional = false, which matches the
         * two bits tested in the mask constructor; index order here must match writeSelf and both
         * deserialize branches.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.PaywallResponse") {
            element<String>("identifier", isOptional = false)
            element<String>("versionId", isOptional = true)
            element<Int>("versionNumber", isOptional = true)
            element<String>("publishedAt", isOptional = true)
            element<PaywallDocument>("document", isOptional = false)
            element<PaywallExperimentAssignment?>("experiment", isOptional = true)
        }

        /**
         * Opens the structure with the descriptor, lets writeSelf write the fields, then closes it
         * with the same descriptor.
         */
        override fun serialize(encoder: Encoder, value: PaywallResponse) {
            val serialDesc = descriptor
            val output = encoder.beginStructure(serialDesc)
            writeSelf(value, output, serialDesc)
            output.endStructure(serialDesc)
        }

        /**
         * Order must follow descriptor indices. Only experiment is wrapped in .nullable, because it is
         * the one nullable field.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer(),
            String.serializer(),
            Int.serializer(),
            String.serializer(),
            PaywallDocument.Serializer,
            PaywallExperimentAssignment.Serializer.nullable,
        )

        override fun deserialize(decoder: Decoder): PaywallResponse {
            val serialDesc = descriptor
            val input = decoder.beginStructure(serialDesc)
            // The sequential branch calls the primary constructor directly, so it performs no
            // missing-field check and expects the format to provide all six elements.
            if (input.decodeSequentially()) {
                val identifier = input.decodeStringElement(serialDesc, 0)
                val versionId = input.decodeStringElement(serialDesc, 1)
                val versionNumber = input.decodeIntElement(serialDesc, 2)
                val publishedAt = input.decodeStringElement(serialDesc, 3)
                // No earlier document exists in this branch, so null is passed as the previous
                // value.
                val document = input.decodeSerializableElement(serialDesc, 4, PaywallDocument.Serializer, null)
                val experiment = input.decodeNullableSerializableElement(serialDesc, 5, PaywallExperimentAssignment.Serializer, null)
                input.endStructure(serialDesc)
                return PaywallResponse(identifier, versionId, versionNumber, publishedAt, document, experiment)
            } else {
                // Bit i marks index i; a full response yields 0x3F (63), and the required pair
                // alone yields 0x11 (17).
                var seenMask = 0
                var processing = true
                var identifier: String? = null
                var versionId: String? = null
                // versionNumber starts at 0, which equals its default, so an unread index 2 and
                // the placeholder agree.
                var versionNumber = 0
                var publishedAt: String? = null
                var document: PaywallDocument? = null
                var experiment: PaywallExperimentAssignment? = null
                while (processing) {
                    val index = input.decodeElementIndex(serialDesc)
                    when (index) {
                        CompositeDecoder.DECODE_DONE -> processing = false
                        0 -> { identifier = input.decodeStringElement(serialDesc, 0); seenMask = seenMask or (1 shl 0) }
                        1 -> { versionId = input.decodeStringElement(serialDesc, 1); seenMask = seenMask or (1 shl 1) }
                        2 -> { versionNumber = input.decodeIntElement(serialDesc, 2); seenMask = seenMask or (1 shl 2) }
                        3 -> { publishedAt = input.decodeStringElement(serialDesc, 3); seenMask = seenMask or (1 shl 3) }
                        // The previous document is passed back in, so a repeated index 4 hands decodeSerializableElement
                        // the earlier value.
                        4 -> { document = input.decodeSerializableElement(serialDesc, 4, PaywallDocument.Serializer, document); seenMask = seenMask or (1 shl 4) }
                        5 -> { experiment = input.decodeNullableSerializableElement(serialDesc, 5, PaywallExperimentAssignment.Serializer, experiment); seenMask = seenMask or (1 shl 5) }
                        else -> throw SerializationException("An unknown field for index $index")
                    }
                }
                // endStructure runs before the mask is checked, so a missing field is reported
                // only after the whole structure has been consumed.
                input.endStructure(serialDesc)
                // If bit 0 or bit 4 is missing from seenMask, the seen0 constructor calls throwMissingFieldException with
                // the mask before anything else is checked.
                return PaywallResponse(seenMask, identifier, versionId, versionNumber, publishedAt, document, experiment, null)
            }
        }
    }
}
