package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Support contact details: an optional contact e-mail address, support URL
 * and FAQ URL.
 */
@Serializable
data class CustomerCenterSupport(
    val contactEmail: String? = null,
    val supportUrl: String? = null,
    val faqUrl: String? = null,
)
