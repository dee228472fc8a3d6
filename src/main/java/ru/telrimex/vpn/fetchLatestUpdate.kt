/*
 * Suspending pass-through that returns the client's latest() result. Failures propagate to the
 * caller.
 */
package ru.telrimex.vpn

import ru.telrimex.vpn.vpn.TelrimexUpdate
import ru.telrimex.vpn.vpn.TelrimexUpdateClient

internal suspend fun fetchLatestUpdate(updateClient: TelrimexUpdateClient): TelrimexUpdate =
    updateClient.latest()
