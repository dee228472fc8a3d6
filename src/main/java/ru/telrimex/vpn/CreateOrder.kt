package ru.telrimex.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.telrimex.vpn.vpn.TelrimexAnalytics
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexOrder
import ru.telrimex.vpn.vpn.TelrimexPlan
import ru.telrimex.vpn.vpn.TelrimexProvisioner

internal suspend fun createOrder(
    provisioner: TelrimexProvisioner,
    billingClient: TelrimexBillingClient,
    plan: TelrimexPlan,
    email: String,
): TelrimexOrder {
    // Provisioning runs first so recoverDeviceToken has a provisioned device to work from before
    // any order is created.
    provisioner.getOrProvision()
    // Recover this device's billing token before creating an order if it is missing.
    if (!billingClient.hasDeviceToken()) provisioner.recoverDeviceToken()
    return billingClient.createOrder(plan.id, email)
}

/**
 * Creates the order off the main thread and opens its checkout page in the browser; an error
 * shows in premiumMessage, and premiumBusy ends either way.
 */
internal fun createOrder(
    scope: CoroutineScope,
    receiptEmail: MutableState<String>,
    premiumMessage: MutableState<String>,
    premiumBusy: MutableState<Boolean>,
    provisioner: TelrimexProvisioner,
    billingClient: TelrimexBillingClient,
    analytics: TelrimexAnalytics,
    context: Context,
    plan: TelrimexPlan,
) {
    premiumBusy.value = true
    premiumMessage.value = ""
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                analytics.track("payment_started")
                createOrder(provisioner, billingClient, plan, receiptEmail.value)
            }
        }
            .onSuccess { order -> order.checkoutUrl?.let { openLink(context, it) } }
            .onFailure { premiumMessage.value = friendlyError(it) }
        premiumBusy.value = false
    }
}
