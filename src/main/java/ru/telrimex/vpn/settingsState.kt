/*
 * Two setters, each writing its argument into the given Compose state so that readers recompose.
 */
package ru.telrimex.vpn

import androidx.compose.runtime.MutableState
import ru.telrimex.vpn.vpn.TelrimexUpdate

internal fun setAvailableUpdate(availableUpdate: MutableState<TelrimexUpdate?>, update: TelrimexUpdate) {
    availableUpdate.value = update
}

internal fun setSettingsMessage(settingsMessage: MutableState<String>, message: String) {
    settingsMessage.value = message
}
