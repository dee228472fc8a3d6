/*
 * Downloads the APK on the IO dispatcher into a file named after the update's version and returns
 * it once the stream ends. Progress comes only from the server's declared length, and the
 * connection is closed in every case, including failure.
 */
package ru.telrimex.vpn

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.telrimex.vpn.vpn.TelrimexUpdate

/**
 * Saves the update's APK under files/updates, the folder the FileProvider shares, and reports
 * each new whole percentage while the server's length is known.
 */
internal suspend fun downloadUpdateApk(
    context: Context,
    update: TelrimexUpdate,
    onProgress: (Int) -> Unit,
): File = withContext(Dispatchers.IO) {
    // If the folder already exists, mkdirs does nothing. An earlier file for the same version is
    // overwritten, because outputStream truncates it.
    val file = File(File(context.filesDir, "updates").apply { mkdirs() }, "telrimex-${update.versionName}.apk")
    val connection = URL(update.apkUrl).openConnection() as HttpURLConnection
    connection.connectTimeout = 8000
    connection.readTimeout = 8000
    try {
        val code = connection.responseCode
        // Any status outside 2xx throws before the body is read, and the message includes the
        // code.
        if (code !in 200..299) throw IOException("Не удалось скачать обновление (ошибка $code)")
        val total = connection.contentLengthLong
        connection.inputStream.use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                var reported = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    // Multiplying before dividing keeps the Long exact. For example, with total
                    // 200000 and 65536 bytes read, 6553600 / 200000 gives 32. An unknown length
                    // gives -1, which never exceeds the starting value of reported, so nothing is
                    // reported.
                    val percent = if (total > 0) (done * 100 / total).toInt() else -1
                    // Only a larger value is reported, so a step can skip numbers, such as 0
                    // straight to 32.
                    if (percent > reported) {
                        reported = percent
                        onProgress(percent)
                    }
                }
            }
        }
    } finally {
        connection.disconnect()
    }
    file
}
