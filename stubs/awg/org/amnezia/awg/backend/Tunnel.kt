// Stand-in for the tunnel library's Tunnel interface (org.amnezia.awg, served by no registry here):
// the members that the app's AwgTunnelManager calls or implements.
package org.amnezia.awg.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    fun isIpv4ResolutionPreferred(): Boolean

    fun isMetered(): Boolean

    enum class State {
        DOWN,
        UP,
    }
}
