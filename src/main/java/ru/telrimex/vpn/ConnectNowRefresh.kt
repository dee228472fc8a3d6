/*
 * Refreshes account status on the connect-now path by passing every argument, in the same order,
 * to refreshAccountStatus, which updates the shared state holders.
 */
package ru.telrimex.vpn

import androidx.compose.runtime.MutableState

import ru.telrimex.vpn.vpn.AwgTunnelManager
import ru.telrimex.vpn.vpn.TelrimexAccountStatus
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexProvisioner

internal suspend fun connectNowRefresh(
    client: TelrimexBillingClient,
    provisioner: TelrimexProvisioner,
    accountStatus: MutableState<TelrimexAccountStatus?>,
    remainingLabel: MutableState<String?>,
    manager: AwgTunnelManager,
    state: MutableState<ConnectionState>,
    message: MutableState<String?>,
) {
    // No exception is caught here, so any failure from the refresh reaches the caller.
    refreshAccountStatus(client, provisioner, accountStatus, remainingLabel, manager, state, message)
}
