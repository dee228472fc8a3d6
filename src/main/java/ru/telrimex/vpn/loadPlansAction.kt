/*
 * Builds a no-argument callback that starts plan loading with the captured scope, analytics,
 * billing client and Compose states. UI code can trigger it without passing any dependencies.
 */
package ru.telrimex.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.telrimex.vpn.vpn.TelrimexAnalytics
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexPlan

/**
 * Every invocation calls loadPlans again with the same captured objects. Repeated calls therefore
 * write into one shared set of states.
 */
internal fun loadPlansAction(
    scope: CoroutineScope,
    analytics: TelrimexAnalytics,
    premiumOpen: MutableState<Boolean>,
    premiumBusy: MutableState<Boolean>,
    premiumMessage: MutableState<String>,
    billingClient: TelrimexBillingClient,
    plans: MutableState<List<TelrimexPlan>>,
): () -> Unit = {
    loadPlans(
        scope = scope,
        analytics = analytics,
        premiumOpen = premiumOpen,
        premiumBusy = premiumBusy,
        premiumMessage = premiumMessage,
        billingClient = billingClient,
        plans = plans,
    )
}
