/*
 * Turns a flow of tunnel states into Compose UI updates: each emission re-runs syncTunnelState
 * with the tunnel manager and the three mutable states this collector holds.
 */
package ru.telrimex.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.amnezia.awg.backend.Tunnel
import ru.telrimex.vpn.vpn.AwgTunnelManager
import ru.telrimex.vpn.vpn.TelrimexAccountStatus

internal class TunnelStateCollector(
    private val tunnelManager: AwgTunnelManager,
    private val state: MutableState<ConnectionState>,
    private val accountStatus: MutableState<TelrimexAccountStatus?>,
    private val message: MutableState<String?>,
) : FlowCollector<Tunnel.State> {
    /**
     * The emitted value is ignored, so an emission acts only as a trigger; syncTunnelState
     * receives the manager and the states instead.
     */
    override suspend fun emit(value: Tunnel.State) {
        syncTunnelState(
            tunnelManager = tunnelManager,
            state = state,
            accountStatus = accountStatus,
            message = message,
        )
    }
}
