/*
 * Models one serializable paywall page: an id and name plus optional header, feature list, product
 * list, call to action, visibility and theme override, all defaulted so that sparse input still
 * deserializes. The hand-written equals, hashCode and toString cover all eight properties, so
 * pages compare by content.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
class PaywallPage(
    private val id: String = "",
    private val name: String? = null,
    val header: PaywallHeader? = null,
    val features: List<PaywallFeature>? = null,
    val products: List<PaywallProduct>? = null,
    val cta: PaywallCta? = null,
    val visibility: PaywallVisibility? = null,
    val themeOverride: PaywallThemeOverride? = null,
) {
    /**
     * Pages are equal only when every property matches; the feature and product lists compare
     * element by element through List equality, so the same items in a different order make the
     * pages unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaywallPage) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (header != other.header) return false
        if (features != other.features) return false
        if (products != other.products) return false
        if (cta != other.cta) return false
        if (visibility != other.visibility) return false
        if (themeOverride != other.themeOverride) return false
        return true
    }

    override fun hashCode(): Int {
        // Follows the property order of equals, and nulls add 0; with every other field null, a
        // page hashes to id.hashCode() times 31^7.
        var result = id.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (header?.hashCode() ?: 0)
        result = 31 * result + (features?.hashCode() ?: 0)
        result = 31 * result + (products?.hashCode() ?: 0)
        result = 31 * result + (cta?.hashCode() ?: 0)
        result = 31 * result + (visibility?.hashCode() ?: 0)
        result = 31 * result + (themeOverride?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PaywallPage(id=$id, name=$name, header=$header, features=$features, products=$products, cta=$cta, visibility=$visibility, themeOverride=$themeOverride)"
    }
}
