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
package io.beltefen.purchases

import unnamed.blb
import unnamed.cv1
import unnamed.cva
import unnamed.d06
import unnamed.dv1
import unnamed.j60
import unnamed.kb6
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
 * Configuration for the customer center.
 */
@zua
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
        serializationConstructorMarker: cva?,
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

    object Serializer : vq4<CustomerCenterConfig> {
        override val descriptor: kua

        init {
            // Registration order fixes the indices, from appearance at 0 to enabledActions at 6,
            // and these are matched by the bits 1 to 64 in the secondary constructor, deserialize
            // and writeSelf; all seven are registered with true, and each property has a default.
            val classDescriptor = rm8("io.beltefen.purchases.CustomerCenterConfig", this, 7)
            classDescriptor.o("appearance", true)
            classDescriptor.o("support", true)
            classDescriptor.o("sections", true)
            classDescriptor.o("survey", true)
            classDescriptor.o("retention", true)
            classDescriptor.o("localizations", true)
            classDescriptor.o("enabledActions", true)
            descriptor = classDescriptor
        }

        /**
         * In index order; appearance's serializer is the only one not wrapped in v21.t, matching
         * the only non-nullable property, and the three collection entries are the shared
         * companion serializers.
         */
        override fun childSerializers(): Array<d06<*>> = arrayOf(
            CustomerCenterAppearance.Serializer,
            v21.t(CustomerCenterSupport.SupportSerializer),
            v21.t(sectionsSerializer),
            v21.t(CustomerCenterSurvey.SurveySerializer),
            v21.t(CustomerCenterRetention.RetentionSerializer),
            v21.t(localizationsSerializer),
            v21.t(enabledActionsSerializer)
        )

        override fun deserialize(decoder: ml2): CustomerCenterConfig {
            val input: cv1 = decoder.c(descriptor)
            var appearance: CustomerCenterAppearance? = null
            var support: CustomerCenterSupport? = null
            var sections: List<CustomerCenterSection>? = null
            var survey: CustomerCenterSurvey? = null
            var retention: CustomerCenterRetention? = null
            var localizations: Map<String, Map<String, String>>? = null
            var enabledActions: Map<String, Boolean>? = null
            var flag = 0

            // When k() is true, each element is read once in order with no earlier value, and flag
            // is set to 127; appearance is read through s, the others through i.
            if (input.k()) {
                appearance = input.s(descriptor, 0, CustomerCenterAppearance.Serializer, null)
                support = input.i(descriptor, 1, CustomerCenterSupport.SupportSerializer, null)
                sections = input.i(descriptor, 2, sectionsSerializer, null)
                survey = input.i(descriptor, 3, CustomerCenterSurvey.SurveySerializer, null)
                retention = input.i(descriptor, 4, CustomerCenterRetention.RetentionSerializer, null)
                localizations = input.i(descriptor, 5, localizationsSerializer, null)
                enabledActions = input.i(descriptor, 6, enabledActionsSerializer, null)

                flag = 127
            } else {
                loop@ while (true) {
                    when (val elementIndex = input.q(descriptor)) {
                        // no more elements
                        -1 -> break@loop
                        0 -> {
                            // The previously read appearance is passed back in, so a repeated
                            // index hands the earlier value to s; bit 1 tells the constructor to
                            // use the decoded value instead of a fresh default.
                            appearance = input.s(descriptor, 0, CustomerCenterAppearance.Serializer, appearance)
                            flag = flag or 1
                        }
                        1 -> {
                            support = input.i(descriptor, 1, CustomerCenterSupport.SupportSerializer, support)
                            flag = flag or 2
                        }
                        2 -> {
                            sections = input.i(descriptor, 2, sectionsSerializer, sections)
                            flag = flag or 4
                        }
                        3 -> {
                            survey = input.i(descriptor, 3, CustomerCenterSurvey.SurveySerializer, survey)
                            flag = flag or 8
                        }
                        4 -> {
                            retention = input.i(descriptor, 4, CustomerCenterRetention.RetentionSerializer, retention)
                            flag = flag or 16
                        }
                        5 -> {
                            localizations = input.i(descriptor, 5, localizationsSerializer, localizations)
                            flag = flag or 32
                        }
                        6 -> {
                            enabledActions = input.i(descriptor, 6, enabledActionsSerializer, enabledActions)
                            flag = flag or 64
                        }
                        else -> throw zmc(elementIndex)
                    }
                }
            }
            // Must run after the last element on either path and before the config is built.
            input.b(descriptor)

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
         * Same three steps as in CustomerCenterAppearance: open with c, write through writeSelf,
         * close with b.
         */
        override fun serialize(encoder: yq3, value: CustomerCenterConfig) {
            val output: dv1 = encoder.c(descriptor)
            CustomerCenterConfig.writeSelf(value, output, descriptor)
            output.b(descriptor)
        }
    }

    companion object {
        /**
         * Built once when the companion loads and reused by every decode and encode; j60 takes the
         * section serializer for the list of sections.
         */
        private val sectionsSerializer = j60(CustomerCenterSection.SectionSerializer)
        /**
         * kb6 is nested to mirror Map<String, Map<String, String>>, with blb.a at each key and at
         * the innermost value position.
         */
        private val localizationsSerializer = kb6(blb.a, kb6(blb.a, blb.a))
        /**
         * Pairs blb.a keys with ry0.a_4 values for the Map<String, Boolean> of enabled actions.
         */
        private val enabledActionsSerializer = kb6(blb.a, ry0.a_4)

        /**
         * Writes only the values that differ from their defaults, unless the output asks for defaults too.
         */
        @JvmStatic
        fun writeSelf(self: CustomerCenterConfig, output: dv1, serialDesc: kua) {
            // A default appearance is detected by building a new CustomerCenterAppearance and
            // comparing with its structural equals, so any instance whose seven values are all
            // defaults is left out, not only the one the primary constructor creates; appearance
            // is written through y, the other six through E.
            if (output.s(serialDesc, 0) || self.appearance != CustomerCenterAppearance()) {
                output.y(serialDesc, 0, CustomerCenterAppearance.Serializer, self.appearance)
            }
            // Each optional part is emitted when it is non-null or when s returns true for its
            // index, and a null emitted this way still goes through E with the same serializer as
            // a set value.
            if (output.s(serialDesc, 1) || self.support != null) {
                output.E(serialDesc, 1, CustomerCenterSupport.SupportSerializer, self.support)
            }
            if (output.s(serialDesc, 2) || self.sections != null) {
                output.E(serialDesc, 2, sectionsSerializer, self.sections)
            }
            if (output.s(serialDesc, 3) || self.survey != null) {
                output.E(serialDesc, 3, CustomerCenterSurvey.SurveySerializer, self.survey)
            }
            if (output.s(serialDesc, 4) || self.retention != null) {
                output.E(serialDesc, 4, CustomerCenterRetention.RetentionSerializer, self.retention)
            }
            if (output.s(serialDesc, 5) || self.localizations != null) {
                output.E(serialDesc, 5, localizationsSerializer, self.localizations)
            }
            if (output.s(serialDesc, 6) || self.enabledActions != null) {
                output.E(serialDesc, 6, enabledActionsSerializer, self.enabledActions)
            }
        }

        /**
         * Always returns the one Serializer object.
         */
        fun serializer(): d06<CustomerCenterConfig> = Serializer
    }

}
