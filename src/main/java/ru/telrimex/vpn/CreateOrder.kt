package ru.telrimex.vpn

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
