/*
 * Stores one fetched paywall response together with the project key and identifier it belongs to
 * and a Long fetchedAt value, using a hand-written serializer. All four descriptor elements are
 * required: deserialize collects them into nullable locals, then throws MissingFieldException for
 * any that never appeared. Encoding writes every field unconditionally through the companion's
 * writeSelf, so the output always holds all four elements. The element indices 0 to 3 must match
 * across the descriptor, childSerializers, deserialize and writeSelf.
 */
package io.beltefen.purchases

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element

/**
 * Cached paywall response for a project key and identifier.
 *
 * All fields are required when decoding.
 */
@Serializable(with = PaywallCacheEntry.CacheEntrySerializer::class)
data class PaywallCacheEntry(
    val projectKey: String,
    val identifier: String,
    val fetchedAt: Long,
    val response: PaywallResponse,
) {
    @OptIn(InternalSerializationApi::class)
    object CacheEntrySerializer : GeneratedSerializer<PaywallCacheEntry> {
        /**
         * Must equal the four element calls below and the four entries in childSerializers.
         */
        val FIELD_COUNT = 4

        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.PaywallCacheEntry") {
            // isOptional = false declares these keys required; a key that is actually absent is
            // rejected by the MissingFieldException checks at the end of deserialize.
            element<String>("projectKey", isOptional = false)
            element<String>("identifier", isOptional = false)
            element<Long>("fetchedAt", isOptional = false)
            element<PaywallResponse>("response", isOptional = false)
        }

        /**
         * The response serializer is not wrapped as nullable, because the response property cannot
         * be null.
         */
        override fun childSerializers(): Array<KSerializer<*>> =
            arrayOf(
                String.serializer(),
                String.serializer(),
                Long.serializer(),
                PaywallResponse.Serializer,
            )

        override fun deserialize(decoder: Decoder): PaywallCacheEntry {
            val input = decoder.beginStructure(descriptor)

            var projectKey: String? = null
            var identifier: String? = null
            // fetchedAt is kept as Long? so a decoded 0 can be told apart from a value that never
            // arrived.
            var fetchedAt: Long? = null
            var response: PaywallResponse? = null

            // In sequential mode all four elements are read by position, so the missing-field
            // checks below cannot trigger on that path.
            if (input.decodeSequentially()) {
                projectKey = input.decodeStringElement(descriptor, 0)
                identifier = input.decodeStringElement(descriptor, 1)
                fetchedAt = input.decodeLongElement(descriptor, 2)
                response = input.decodeSerializableElement(
                    descriptor, 3, PaywallResponse.Serializer,
                )
            } else {
                loop@ while (true) {
                    when (val index = input.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> projectKey = input.decodeStringElement(descriptor, index)
                        1 -> identifier = input.decodeStringElement(descriptor, index)
                        2 -> fetchedAt = input.decodeLongElement(descriptor, index)
                        // The current response is passed as the previous value, so a repeated key
                        // reaches PaywallResponse.Serializer together with what was already
                        // decoded.
                        3 -> response = input.decodeSerializableElement(
                            descriptor, index, PaywallResponse.Serializer, response,
                        )
                        else -> throw SerializationException("An unknown field for index $index")
                    }
                }
            }
            input.endStructure(descriptor)
            // Example: input holding projectKey, identifier and response but no fetchedAt throws
            // MissingFieldException naming fetchedAt, and endStructure has already run by then.
            return PaywallCacheEntry(
                projectKey = projectKey
                    ?: throw MissingFieldException("projectKey", descriptor.serialName),
                identifier = identifier
                    ?: throw MissingFieldException("identifier", descriptor.serialName),
                fetchedAt = fetchedAt
                    ?: throw MissingFieldException("fetchedAt", descriptor.serialName),
                response = response
                    ?: throw MissingFieldException("response", descriptor.serialName),
            )
        }

        override fun serialize(encoder: Encoder, value: PaywallCacheEntry) {
            val output = encoder.beginStructure(descriptor)
            writeSelf(value, output, descriptor)
            output.endStructure(descriptor)
        }
    }

    companion object {
        /**
         * Every field is written with no check against a default, because none of the properties
         * has a default value.
         */
        fun writeSelf(
            self: PaywallCacheEntry,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            output.encodeStringElement(serialDesc, 0, self.projectKey)
            output.encodeStringElement(serialDesc, 1, self.identifier)
            output.encodeLongElement(serialDesc, 2, self.fetchedAt)
            output.encodeSerializableElement(
                serialDesc, 3, PaywallResponse.Serializer, self.response,
            )
        }
    }
}
