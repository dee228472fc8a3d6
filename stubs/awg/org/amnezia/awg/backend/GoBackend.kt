// Stand-in for the tunnel library's GoBackend, the VPN device: it keeps each tunnel's state and
// config, reports them and tells the tunnel of each change. It moves no packets.
package org.amnezia.awg.backend

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import org.amnezia.awg.config.Config

@Suppress("UNUSED_PARAMETER")
class GoBackend(context: Context, tunnelActionHandler: NoopTunnelActionHandler) {
    /**
     * Keeps any number of tunnels up, unlike the library's GoBackend, which runs one.
     */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val before = getState(tunnel)
        if (state == Tunnel.State.UP) {
            running[tunnel.getName()] = requireNotNull(config) { "A tunnel needs a config to come up" }
        } else {
            running.remove(tunnel.getName())
        }
        if (before != state) tunnel.onStateChange(state)
        return getState(tunnel)
    }

    fun getState(tunnel: Tunnel): Tunnel.State =
        if (running.containsKey(tunnel.getName())) Tunnel.State.UP else Tunnel.State.DOWN

    companion object {
        /** The device's tunnels that are up, by name, with the config each one runs. */
        val running = ConcurrentHashMap<String, Config>()
    }
}
