/*
 * Shuts the tunnel down and returns the state the manager reports.
 */
package ru.telrimex.vpn

import org.amnezia.awg.backend.Tunnel

import ru.telrimex.vpn.vpn.AwgTunnelManager

internal suspend fun disconnect(
    tunnelManager: AwgTunnelManager,
): Tunnel.State {
    return tunnelManager.disconnect()
}
