package io.beltefen.purchases

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * A page/section paywall: theme, header, features, products, call to action and footer, with
 * optional pages, tabs, trial toggle, urgency, timeline, social proof and translations. Every key
 * may be absent.
 */
@Serializable
data class PaywallDocument(
    val version: Int = 1,
    val layout: String? = null,
    val theme: PaywallTheme = PaywallTheme(),
    val darkTheme: PaywallThemeOverride? = null,
    val header: PaywallHeader = PaywallHeader(),
    val features: List<PaywallFeature> = emptyList(),
    val products: List<PaywallProduct> = emptyList(),
    val cta: PaywallCta = PaywallCta(),
    val footer: PaywallFooter = PaywallFooter(),
    val visibility: PaywallVisibility? = null,
    val animations: PaywallAnimations? = null,
    val tabs: PaywallTabs? = null,
    val freeTrialToggle: PaywallFreeTrialToggle? = null,
    val urgency: PaywallUrgency? = null,
    val timeline: PaywallTimeline? = null,
    val socialProof: PaywallSocialProof? = null,
    val pages: List<PaywallPage>? = null,
    val translations: Map<String, PaywallTranslation>? = null,
) {
    object Serializer : KSerializer<PaywallDocument> by PaywallDocument.serializer()
}
