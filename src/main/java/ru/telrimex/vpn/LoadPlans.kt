/*
 * Fetches the billing plan list, either as a plain suspend call or through a UI helper that sets
 * the premium panel states, runs the fetch on the IO dispatcher and stores the plans or an error
 * text.
 */
package ru.telrimex.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.telrimex.vpn.vpn.TelrimexAnalytics
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexPlan

internal suspend fun loadPlans(
    billingClient: TelrimexBillingClient,
): List<TelrimexPlan> {
    return billingClient.listPlans()
}

/**
 * Opens the premium panel and loads the plans off the main thread; a failure shows in
 * premiumMessage, and premiumBusy ends either way.
 */
internal fun loadPlans(
    scope: CoroutineScope,
    analytics: TelrimexAnalytics,
    premiumOpen: MutableState<Boolean>,
    premiumBusy: MutableState<Boolean>,
    premiumMessage: MutableState<String>,
    billingClient: TelrimexBillingClient,
    plans: MutableState<List<TelrimexPlan>>,
) {
    premiumOpen.value = true
    premiumBusy.value = true
    // Clearing the message first keeps an earlier error from showing during the new load.
    premiumMessage.value = ""
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                // If tracking throws, runCatching catches it, so the plan load is skipped and an
                // error is shown.
                analytics.track("premium_open")
                loadPlans(billingClient)
            }
        }
            .onSuccess { plans.value = it }
            .onFailure { premiumMessage.value = friendlyError(it) }
        premiumBusy.value = false
    }
}
