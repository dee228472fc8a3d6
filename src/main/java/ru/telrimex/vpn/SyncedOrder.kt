/*
 * Returns the billing client's synced pending order, or null when there is none.
 */
package ru.telrimex.vpn

import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexOrder

internal suspend fun syncedOrder(
    billingClient: TelrimexBillingClient,
): TelrimexOrder? {
    return billingClient.syncPendingOrder()
}
