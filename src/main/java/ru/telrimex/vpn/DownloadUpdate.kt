/*
 * Downloads an update APK and returns its file, reporting progress into updateMessage as the
 * download runs.
 */
package ru.telrimex.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.telrimex.vpn.vpn.TelrimexUpdate

internal suspend fun downloadUpdate(
    context: Context,
    update: TelrimexUpdate,
    scope: CoroutineScope,
    updateMessage: MutableState<String?>,
): File {
    return downloadUpdateApk(context, update) { percent ->
        scope.launch {
            installUpdateMessage(update, percent, updateMessage)
        }
    }
}
