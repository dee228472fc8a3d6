package ru.telrimex.vpn

import androidx.compose.runtime.MutableState
import org.amnezia.awg.backend.Tunnel
import ru.telrimex.vpn.vpn.AwgTunnelManager
import ru.telrimex.vpn.vpn.TelrimexAccountStatus

/**
 * Maps the manager's tunnel state onto the UI state. A blocked account stays Blocked; a tunnel
 * that is down leaves Connecting and Error to the connect that set them.
 */
internal suspend fun syncTunnelState(
    tunnelManager: AwgTunnelManager,
    state: MutableState<ConnectionState>,
    accountStatus: MutableState<TelrimexAccountStatus?>,
    message: MutableState<String?>,
) {
    val tunnelState = currentTunnelState(tunnelManager)
    val account = accountStatus.value
    state.value = when {
        // The block check comes first, so a blocked account shows Blocked even while the tunnel is
        // still UP.
        account != null && (account.blocked || account.manualBlocked) -> ConnectionState.Blocked
        tunnelState == Tunnel.State.UP -> ConnectionState.Connected
        // A down tunnel keeps Connecting or Error, so a connect in progress or its failure is not
        // overwritten with Disconnected.
        state.value == ConnectionState.Connecting || state.value == ConnectionState.Error -> state.value
        else -> ConnectionState.Disconnected
    }
    // Error keeps its message because the Error title shows it.
    if (state.value != ConnectionState.Error) message.value = null
}
