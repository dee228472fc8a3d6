package ru.telrimex.vpn

import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexPlan

/**
 * Returns the plan list exactly as the billing client supplies it.
 */
internal suspend fun loadPlans(
    billingClient: TelrimexBillingClient,
): List<TelrimexPlan> {
    return billingClient.listPlans()
}
