package io.beltefen.purchases

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A node the host app draws itself, named by [name], with raw [props]. */
@Serializable
data class PaywallCustomNode(
    override val id: String = "",
    val name: String = "",
    val props: Map<String, JsonElement>? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
