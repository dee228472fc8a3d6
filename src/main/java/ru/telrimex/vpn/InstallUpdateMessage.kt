/*
 * Sets the download progress text; for percent 40, the text ends in "… 40%".
 */
package ru.telrimex.vpn

import androidx.compose.runtime.MutableState

import ru.telrimex.vpn.vpn.TelrimexUpdate

internal suspend fun installUpdateMessage(
    update: TelrimexUpdate,
    percent: Int,
    updateMessage: MutableState<String?>,
) {
    updateMessage.value = "Скачиваем Telrimex ${update.versionName}… $percent%"
}
