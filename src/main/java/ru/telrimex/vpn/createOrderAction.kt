/*
 * Bundles the order dependencies into one callback that takes only the chosen plan. UI code can
 * then start an order for any plan without holding the scope, clients, context or states itself.
 */
package ru.telrimex.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.telrimex.vpn.vpn.TelrimexAnalytics
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexPlan
import ru.telrimex.vpn.vpn.TelrimexProvisioner

/**
 * Each call of the returned lambda passes the captured arguments and the plan to createOrder
 * unchanged. The MutableState objects are shared, so whatever createOrder writes is seen by every
 * holder of those states.
 */
internal fun createOrderAction(
    scope: CoroutineScope,
    receiptEmail: MutableState<String>,
    premiumMessage: MutableState<String>,
    premiumBusy: MutableState<Boolean>,
    provisioner: TelrimexProvisioner,
    billingClient: TelrimexBillingClient,
    analytics: TelrimexAnalytics,
    context: Context,
): (TelrimexPlan) -> Unit = { plan ->
    createOrder(
        scope = scope,
        receiptEmail = receiptEmail,
        premiumMessage = premiumMessage,
        premiumBusy = premiumBusy,
        provisioner = provisioner,
        billingClient = billingClient,
        analytics = analytics,
        context = context,
        plan = plan,
    )
}
