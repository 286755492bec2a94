/*
 * Gathers the customer center's settings into one value, along with its serialized form. It holds
 * an appearance that defaults to an all-default CustomerCenterAppearance and six optional parts: a
 * support entry, a list of sections, a survey, a retention entry, nested string maps of
 * localizations and a map of action flags. Decoding and encoding follow the same pattern as
 * CustomerCenterAppearance: a seven-bit presence mask feeds the secondary constructor, and
 * writeSelf skips defaults. Each element, however, delegates to the serializer of its own type.
 * The collection serializers are built once in the companion and shared by childSerializers,
 * deserialize and writeSelf.
 */
@file:OptIn(InternalSerializationApi::class)

package io.beltefen.purchases

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Configuration for the customer center.
 */
@Serializable
class CustomerCenterConfig(
    private val appearance: CustomerCenterAppearance = CustomerCenterAppearance(),
    private val support: CustomerCenterSupport? = null,
    private val sections: List<CustomerCenterSection>? = null,
    private val survey: CustomerCenterSurvey? = null,
    private val retention: CustomerCenterRetention? = null,
    private val localizations: Map<String, Map<String, String>>? = null,
    private val enabledActions: Map<String, Boolean>? = null,
) {

    /**
     * Used by the serializer: each bit of [seen0] marks a decoded value, the others take their defaults.
     */
    constructor(
        seen0: Int,
        appearance: CustomerCenterAppearance?,
        support: CustomerCenterSupport?,
        sections: List<CustomerCenterSection>?,
        survey: CustomerCenterSurvey?,
        retention: CustomerCenterRetention?,
        localizations: Map<String, Map<String, String>>?,
        enabledActions: Map<String, Boolean>?,
        serializationConstructorMarker: Nothing?,
    ) : this(
        if ((seen0 and 1) == 0) CustomerCenterAppearance() else appearance!!,
        if ((seen0 and 2) == 0) null else support,
        if ((seen0 and 4) == 0) null else sections,
        if ((seen0 and 8) == 0) null else survey,
        if ((seen0 and 16) == 0) null else retention,
        if ((seen0 and 32) == 0) null else localizations,
        if ((seen0 and 64) == 0) null else enabledActions,
    )

    /**
     * appearance uses the structural equals of CustomerCenterAppearance, and the list and maps
     * compare by content; support, survey and retention rely on their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomerCenterConfig) return false

        if (appearance != other.appearance) return false
        if (support != other.support) return false
        if (sections != other.sections) return false
        if (survey != other.survey) return false
        if (retention != other.retention) return false
        if (localizations != other.localizations) return false
        if (enabledActions != other.enabledActions) return false

        return true
    }

    /**
     * Starts from appearance's hash, which is never null, then folds in the other six with 31,
     * counting null as 0, over the same fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = appearance.hashCode()
        result = 31 * result + (support?.hashCode() ?: 0)
        result = 31 * result + (sections?.hashCode() ?: 0)
        result = 31 * result + (survey?.hashCode() ?: 0)
        result = 31 * result + (retention?.hashCode() ?: 0)
        result = 31 * result + (localizations?.hashCode() ?: 0)
        result = 31 * result + (enabledActions?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CustomerCenterConfig(" +
                "appearance=$appearance" +
                ", support=$support" +
                ", sections=$sections" +
                ", survey=$survey" +
                ", retention=$retention" +
                ", localizations=$localizations" +
                ", enabledActions=$enabledActions" +
                ")"
    }

    object Serializer : GeneratedSerializer<CustomerCenterConfig> {
        // Registration order fixes the indices, from appearance at 0 to enabledActions at 6,
        // and these are matched by the bits 1 to 64 in the secondary constructor, deserialize
        // and writeSelf; all seven are registered as optional, and each property has a default.
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.CustomerCenterConfig") {
            element<CustomerCenterAppearance>("appearance", isOptional = true)
            element<CustomerCenterSupport?>("support", isOptional = true)
            element<List<CustomerCenterSection>?>("sections", isOptional = true)
            element<CustomerCenterSurvey?>("survey", isOptional = true)
            element<CustomerCenterRetention?>("retention", isOptional = true)
            element<Map<String, Map<String, String>>?>("localizations", isOptional = true)
            element<Map<String, Boolean>?>("enabledActions", isOptional = true)
        }

        /**
         * In index order; appearance's serializer is the only one not wrapped in .nullable, matching
         * the only non-nullable property, and the three collection entries are the shared
         * companion serializers.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            CustomerCenterAppearance.Serializer,
            CustomerCenterSupport.SupportSerializer.nullable,
            sectionsSerializer.nullable,
            CustomerCenterSurvey.SurveySerializer.nullable,
            CustomerCenterRetention.RetentionSerializer.nullable,
            localizationsSerializer.nullable,
            enabledActionsSerializer.nullable
        )

        override fun deserialize(decoder: Decoder): CustomerCenterConfig {
            val input: CompositeDecoder = decoder.beginStructure(descriptor)
            var appearance: CustomerCenterAppearance? = null
            var support: CustomerCenterSupport? = null
            var sections: List<CustomerCenterSection>? = null
            var survey: CustomerCenterSurvey? = null
            var retention: CustomerCenterRetention? = null
            var localizations: Map<String, Map<String, String>>? = null
            var enabledActions: Map<String, Boolean>? = null
            var flag = 0

            // When decodeSequentially() is true, each element is read once in order with no earlier value, and flag
            // is set to 127; appearance is read through decodeSerializableElement, the others through
            // decodeNullableSerializableElement.
            if (input.decodeSequentially()) {
                appearance = input.decodeSerializableElement(descriptor, 0, CustomerCenterAppearance.Serializer, null)
                support = input.decodeNullableSerializableElement(descriptor, 1, CustomerCenterSupport.SupportSerializer, null)
                sections = input.decodeNullableSerializableElement(descriptor, 2, sectionsSerializer, null)
                survey = input.decodeNullableSerializableElement(descriptor, 3, CustomerCenterSurvey.SurveySerializer, null)
                retention = input.decodeNullableSerializableElement(descriptor, 4, CustomerCenterRetention.RetentionSerializer, null)
                localizations = input.decodeNullableSerializableElement(descriptor, 5, localizationsSerializer, null)
                enabledActions = input.decodeNullableSerializableElement(descriptor, 6, enabledActionsSerializer, null)

                flag = 127
            } else {
                loop@ while (true) {
                    when (val elementIndex = input.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> {
                            // The previously read appearance is passed back in, so a repeated
                            // index hands the earlier value to decodeSerializableElement; bit 1 tells the constructor to
                            // use the decoded value instead of a fresh default.
                            appearance = input.decodeSerializableElement(descriptor, 0, CustomerCenterAppearance.Serializer, appearance)
                            flag = flag or 1
                        }
                        1 -> {
                            support = input.decodeNullableSerializableElement(descriptor, 1, CustomerCenterSupport.SupportSerializer, support)
                            flag = flag or 2
                        }
                        2 -> {
                            sections = input.decodeNullableSerializableElement(descriptor, 2, sectionsSerializer, sections)
                            flag = flag or 4
                        }
                        3 -> {
                            survey = input.decodeNullableSerializableElement(descriptor, 3, CustomerCenterSurvey.SurveySerializer, survey)
                            flag = flag or 8
                        }
                        4 -> {
                            retention = input.decodeNullableSerializableElement(descriptor, 4, CustomerCenterRetention.RetentionSerializer, retention)
                            flag = flag or 16
                        }
                        5 -> {
                            localizations = input.decodeNullableSerializableElement(descriptor, 5, localizationsSerializer, localizations)
                            flag = flag or 32
                        }
                        6 -> {
                            enabledActions = input.decodeNullableSerializableElement(descriptor, 6, enabledActionsSerializer, enabledActions)
                            flag = flag or 64
                        }
                        else -> throw SerializationException("An unknown field for index $elementIndex")
                    }
                }
            }
            // Must run after the last element on either path and before the config is built.
            input.endStructure(descriptor)

            // For example, flag = 1 or 16 = 17 keeps the decoded appearance and retention and
            // leaves the other five null; bit 1 set with a null appearance makes the constructor
            // throw.
            return CustomerCenterConfig(
                flag,
                appearance,
                support,
                sections,
                survey,
                retention,
                localizations,
                enabledActions,
                null
            )
        }

        /**
         * Same three steps as in CustomerCenterAppearance: open with beginStructure, write through writeSelf,
         * close with endStructure.
         */
        override fun serialize(encoder: Encoder, value: CustomerCenterConfig) {
            val output: CompositeEncoder = encoder.beginStructure(descriptor)
            CustomerCenterConfig.writeSelf(value, output, descriptor)
            output.endStructure(descriptor)
        }
    }

    companion object {
        /**
         * Built once when the companion loads and reused by every decode and encode; ListSerializer takes the
         * section serializer for the list of sections.
         */
        private val sectionsSerializer = ListSerializer(CustomerCenterSection.SectionSerializer)
        /**
         * MapSerializer is nested to mirror Map<String, Map<String, String>>, with String.serializer() at each key and at
         * the innermost value position.
         */
        private val localizationsSerializer = MapSerializer(String.serializer(), MapSerializer(String.serializer(), String.serializer()))
        /**
         * Pairs String.serializer() keys with Boolean.serializer() values for the Map<String, Boolean> of enabled actions.
         */
        private val enabledActionsSerializer = MapSerializer(String.serializer(), Boolean.serializer())

        /**
         * Writes only the values that differ from their defaults, unless the output asks for defaults too.
         */
        @JvmStatic
        fun writeSelf(self: CustomerCenterConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // A default appearance is detected by building a new CustomerCenterAppearance and
            // comparing with its structural equals, so any instance whose seven values are all
            // defaults is left out, not only the one the primary constructor creates; appearance
            // is written through encodeSerializableElement, the other six through
            // encodeNullableSerializableElement.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.appearance != CustomerCenterAppearance()) {
                output.encodeSerializableElement(serialDesc, 0, CustomerCenterAppearance.Serializer, self.appearance)
            }
            // Each optional part is emitted when it is non-null or when shouldEncodeElementDefault
            // returns true for its index, and a null emitted this way still goes through
            // encodeNullableSerializableElement with the same serializer as a set value.
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.support != null) {
                output.encodeNullableSerializableElement(serialDesc, 1, CustomerCenterSupport.SupportSerializer, self.support)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.sections != null) {
                output.encodeNullableSerializableElement(serialDesc, 2, sectionsSerializer, self.sections)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.survey != null) {
                output.encodeNullableSerializableElement(serialDesc, 3, CustomerCenterSurvey.SurveySerializer, self.survey)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.retention != null) {
                output.encodeNullableSerializableElement(serialDesc, 4, CustomerCenterRetention.RetentionSerializer, self.retention)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.localizations != null) {
                output.encodeNullableSerializableElement(serialDesc, 5, localizationsSerializer, self.localizations)
            }
            if (output.shouldEncodeElementDefault(serialDesc, 6) || self.enabledActions != null) {
                output.encodeNullableSerializableElement(serialDesc, 6, enabledActionsSerializer, self.enabledActions)
            }
        }

        /**
         * Always returns the one Serializer object.
         */
        fun serializer(): KSerializer<CustomerCenterConfig> = Serializer
    }

}
