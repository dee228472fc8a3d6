// Stand-in for the tunnel library's NoopTunnelActionHandler: the handler that runs nothing around
// a tunnel's start and stop, so it has no members of its own here.
package org.amnezia.awg.backend

class NoopTunnelActionHandler
