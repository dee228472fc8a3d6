/*
 * Fetches the latest release on the IO dispatcher and reports the result through two Compose
 * states. A higher version code stores the update and announces its name. Otherwise, or on any
 * error, only the settings message changes.
 */
package ru.telrimex.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.telrimex.vpn.vpn.TelrimexUpdate
import ru.telrimex.vpn.vpn.TelrimexUpdateClient

internal suspend fun checkForUpdate(
    updateClient: TelrimexUpdateClient,
    availableUpdate: MutableState<TelrimexUpdate?>,
    settingsMessage: MutableState<String>,
) {
    // Exceptions from the fetch become a failure result, so the user sees a friendlyError message
    // instead of the error propagating.
    runCatching { withContext(Dispatchers.IO) { fetchLatestUpdateInBackground(updateClient) } }
        .onSuccess { update ->
            // 14 is the version code of the installed build
            if (update.versionCode > 14) {
                setAvailableUpdate(availableUpdate, update)
                setSettingsMessage(settingsMessage, "Доступна версия ${update.versionName}")
            } else {
                // Equal codes count as current: versionCode 14 lands here and 15 would not.
                // availableUpdate keeps its previous value.
                setSettingsMessage(settingsMessage, "У тебя последняя версия")
            }
        }
        .onFailure { error -> setSettingsMessage(settingsMessage, friendlyError(error)) }
}
