package ru.telrimex.vpn

import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Tunnel
import ru.telrimex.vpn.vpn.AwgTunnelManager
import ru.telrimex.vpn.vpn.TelrimexAccountStatus
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexProvisioner

/**
 * Reads the account off the main thread, or the cached one when the server can't be reached, and
 * sets the remaining label from it. A blocked account brings the tunnel down and shows Blocked.
 */
internal suspend fun refreshAccountStatus(
    client: TelrimexBillingClient,
    provisioner: TelrimexProvisioner,
    accountStatus: MutableState<TelrimexAccountStatus?>,
    remainingLabel: MutableState<String?>,
    manager: AwgTunnelManager,
    state: MutableState<ConnectionState>,
    message: MutableState<String?>,
) {
    val status = withContext(Dispatchers.IO) {
        // Any failure, not only a network one, falls back to the cache. The cache is null until an
        // account status has been stored.
        runCatching { client.getAccountStatus() }.getOrElse { client.cachedAccountStatus() }
    }
    if (status == null) {
        // No account yet: the quota that the last registration reported, if any.
        provisioner.cachedRemainingBytes()?.let { remainingLabel.value = remainingText(it) }
        return
    }
    accountStatus.value = status
    remainingLabel.value = when {
        // Free accounts show their remaining quota. Premium shows the expiry instead, or just
        // "Premium" when none is given.
        !status.premiumActive -> remainingText(status.remainingBytes)
        // take(10) keeps at most the first ten characters of the expiry string. The tests expect a
        // ten-character value.
        status.subscriptionExpiresAt != null -> "Premium до ${status.subscriptionExpiresAt.take(10)}"
        else -> "Premium"
    }
    if (status.blocked || status.manualBlocked) {
        withContext(Dispatchers.IO) {
            // The tunnel is only taken down when it is UP. Its state is read on IO along with the
            // disconnect.
            if (currentTunnelState(manager) == Tunnel.State.UP) disconnect(manager)
        }
        state.value = ConnectionState.Blocked
        // Cleared so an earlier connect error is not shown next to the Blocked state.
        message.value = null
    } else if (state.value == ConnectionState.Blocked) {
        // Leaving Blocked only goes to Disconnected. Connected is set by the tunnel sync, not
        // here.
        state.value = ConnectionState.Disconnected
    }
}

/**
 * Bytes to GB by 2^30: 10_737_418_240 bytes reads "Осталось 10.00 ГБ". Locale.US keeps the dot
 * separator that the tests match.
 */
private fun remainingText(bytes: Long): String =
    "Осталось %.2f ГБ".format(Locale.US, bytes / 1_073_741_824.0)
