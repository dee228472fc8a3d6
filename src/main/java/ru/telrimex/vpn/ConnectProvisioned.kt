/*
 * Gets an existing or newly provisioned tunnel, brings it up from its config text, and returns
 * that tunnel with the state the manager reports.
 */
package ru.telrimex.vpn

import org.amnezia.awg.backend.Tunnel

import ru.telrimex.vpn.vpn.AwgTunnelManager
import ru.telrimex.vpn.vpn.ProvisionedTunnel
import ru.telrimex.vpn.vpn.TelrimexProvisioner

internal suspend fun connectProvisioned(
    provisioner: TelrimexProvisioner,
    tunnelManager: AwgTunnelManager,
): Pair<ProvisionedTunnel, Tunnel.State> {
    val tunnel = provisioner.getOrProvision()
    return tunnel to tunnelManager.connect(tunnel.configText)
}
