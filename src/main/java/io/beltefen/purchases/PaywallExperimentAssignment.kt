/*
 * Serializable record of an experiment's id, name and variant; all three are required when
 * decoding.
 */
package io.beltefen.purchases

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class PaywallExperimentAssignment(
    val id: String,
    val name: String,
    val variant: String,
) {
    /**
     * Named object that hands every serializer call to the generated serializer.
     */
    object Serializer : KSerializer<PaywallExperimentAssignment> by PaywallExperimentAssignment.serializer()
}
