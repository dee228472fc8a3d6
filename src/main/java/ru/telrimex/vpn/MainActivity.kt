package ru.telrimex.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableIntStateOf
import ru.telrimex.vpn.vpn.AwgTunnelManager
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexProvisioner
import ru.telrimex.vpn.vpn.TelrimexUpdateClient

/**
 * Single-activity host. Edge-to-edge Material 3 shell around [TelrimexApp].
 */
class MainActivity : ComponentActivity() {

    private lateinit var tunnelManager: AwgTunnelManager
    private lateinit var provisioner: TelrimexProvisioner
    private lateinit var billingClient: TelrimexBillingClient
    private lateinit var updateClient: TelrimexUpdateClient

    // Bumped in onResume() and handed to TelrimexApp so it can react to the app coming back.
    private val resumeTick = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tunnel manager is a process-wide instance taken from the application context, so it
        // outlives this activity.
        tunnelManager = AwgTunnelManager.getInstance(applicationContext)
        provisioner = TelrimexProvisioner(applicationContext)
        billingClient = TelrimexBillingClient(applicationContext)
        updateClient = TelrimexUpdateClient()
        enableEdgeToEdge()

        // Clients must be assigned before setContent, since the composition reads them at once.
        setContent {
            MaterialTheme {
                TelrimexApp(tunnelManager, provisioner, billingClient, updateClient, resumeTick.intValue)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Changing the state value recomposes TelrimexApp with the new tick, so every return to the
        // foreground, including the first, reaches the UI.
        resumeTick.intValue++
    }
}
