/*
 * Suspending pass-through that returns listPlans() from the billing client. Errors are not caught
 * here.
 */
package ru.telrimex.vpn

import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexPlan

internal suspend fun loadBillingPlans(billingClient: TelrimexBillingClient): List<TelrimexPlan> =
    billingClient.listPlans()
