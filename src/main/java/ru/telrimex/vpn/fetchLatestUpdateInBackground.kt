/*
 * Makes the same call as fetchLatestUpdate and switches no dispatcher itself. checkForUpdate wraps
 * it in Dispatchers.IO.
 */
package ru.telrimex.vpn

import ru.telrimex.vpn.vpn.TelrimexUpdate
import ru.telrimex.vpn.vpn.TelrimexUpdateClient

internal suspend fun fetchLatestUpdateInBackground(updateClient: TelrimexUpdateClient): TelrimexUpdate =
    updateClient.latest()
