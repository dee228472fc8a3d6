/*
 * Suspending wrapper that returns the tunnel manager's current state from state().
 */
package ru.telrimex.vpn

import org.amnezia.awg.backend.Tunnel
import ru.telrimex.vpn.vpn.AwgTunnelManager

internal suspend fun currentTunnelState(tunnelManager: AwgTunnelManager): Tunnel.State =
    tunnelManager.state()
