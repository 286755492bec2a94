/*
 * Describes a serializable paywall node that holds an id, an unknownType string and the style,
 * visibility, animation, tap and haptic properties it overrides from PaywallNode. Every parameter
 * has a default, so kotlinx.serialization can build one even when fields are missing. Equality,
 * hashing and toString are written by hand over all seven properties, which gives it value
 * semantics like a data class.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
class PaywallNoopNode(
    override val id: String = "",
    val unknownType: String? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode() {
    /**
     * Two nodes are equal only when all seven properties match; nullable ones match when both are
     * null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaywallNoopNode) return false
        if (id != other.id) return false
        if (unknownType != other.unknownType) return false
        if (style != other.style) return false
        if (visibleIf != other.visibleIf) return false
        if (animation != other.animation) return false
        if (onTap != other.onTap) return false
        if (haptic != other.haptic) return false
        return true
    }

    override fun hashCode(): Int {
        // Uses the same properties as equals, starting from the non-null id; each null adds 0, so
        // a node with only an id hashes to id.hashCode() times 31^6.
        var result = id.hashCode()
        result = 31 * result + (unknownType?.hashCode() ?: 0)
        result = 31 * result + (style?.hashCode() ?: 0)
        result = 31 * result + (visibleIf?.hashCode() ?: 0)
        result = 31 * result + (animation?.hashCode() ?: 0)
        result = 31 * result + (onTap?.hashCode() ?: 0)
        result = 31 * result + (haptic?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PaywallNoopNode(id=$id, unknownType=$unknownType, style=$style, visibleIf=$visibleIf, animation=$animation, onTap=$onTap, haptic=$haptic)"
    }
}
