package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Cancellation survey configuration.
 *
 * @property enabled Whether the survey is enabled.
 * @property reasons Ordered list of reasons offered to the user.
 * @property commentEnabled When true, a free-text comment field is offered.
 * @property prompt Optional custom prompt.
 */
@Serializable
data class CustomerCenterSurvey(
    val enabled: Boolean = false,
    val reasons: List<String> = emptyList(),
    val commentEnabled: Boolean = false,
    val prompt: String? = null,
)
