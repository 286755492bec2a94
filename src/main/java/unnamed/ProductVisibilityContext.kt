package unnamed

/**
 * What is known about the user and device when a paywall is shown; PaywallRenderer.isVisibleFor
 * matches each product's visibility rule against it. A null field matches every rule.
 */
data class ProductVisibilityContext(
    @get:JvmName("getIsNewUser") val isNewUser: Boolean? = null,
    val hasUsedTrial: Boolean? = null,
    val country: String? = null,
    val platform: String? = null,
    val daysSinceInstall: Int? = null,
)
