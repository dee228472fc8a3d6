/*
 * Drives one AmneziaWG tunnel through a GoBackend. connect parses config text and asks the backend
 * to bring the tunnel UP, disconnect brings it DOWN, and state polls the backend. Each backend
 * result and each tunnel callback is written into one state flow that observers collect.
 * getInstance lazily creates a single shared instance, so all callers use the same backend and
 * tunnel.
 */
package ru.telrimex.vpn.vpn

import android.content.Context
import java.io.ByteArrayInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class AwgTunnelManager private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val backend = GoBackend(appContext, NoopTunnelActionHandler())
    /**
     * Starts at DOWN. It is updated both by tunnel callbacks and by the backend results returned
     * below.
     */
    private val _tunnelState = MutableStateFlow(Tunnel.State.DOWN)
    val tunnelState: StateFlow<Tunnel.State> = _tunnelState.asStateFlow()

    private val tunnel = object : Tunnel {
        override fun getName(): String = "telrimex0"

        override fun onStateChange(newState: Tunnel.State) {
            _tunnelState.value = newState
        }

        override fun isIpv4ResolutionPreferred(): Boolean = true

        override fun isMetered(): Boolean = false
    }

    fun connect(configText: String): Tunnel.State {
        if (configText.isBlank()) {
            throw IllegalArgumentException("AWG config is empty")
        }
        val byteStream = ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8))
        // use closes the stream once parsing ends, even if parsing throws.
        val config = byteStream.use { Config.parse(it) }
        val state = backend.setState(tunnel, Tunnel.State.UP, config)
        _tunnelState.value = state
        return state
    }

    fun disconnect(): Tunnel.State {
        val state = backend.setState(tunnel, Tunnel.State.DOWN, null)
        _tunnelState.value = state
        return state
    }

    fun state(): Tunnel.State {
        return try {
            val state = backend.getState(tunnel)
            _tunnelState.value = state
            state
        } catch (_: Exception) {
            _tunnelState.value
        }
    }

    companion object {
        @Volatile
        private var instance: AwgTunnelManager? = null

        fun getInstance(context: Context): AwgTunnelManager {
            // The volatile read skips the lock once the instance exists. The second check inside
            // the lock stops two threads from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: AwgTunnelManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
