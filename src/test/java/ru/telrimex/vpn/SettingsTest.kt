/*
 * Robolectric tests that drive the settings screen of the real MainActivity against the in-memory
 * API server from StubServerRule. They cover checking for an update, downloading it and reaching
 * the install intent, and a download that fails once the server is closed. They also cover the
 * outside links, the copied diagnostics, the update check called directly, and which analytics
 * events reach the server. Each test finds controls by their exact visible text through the tap
 * and waitFor helpers, so any change to a UI string breaks the matching step.
 */
package ru.telrimex.vpn

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.telrimex.vpn.vpn.TelrimexAnalytics
import ru.telrimex.vpn.vpn.TelrimexProvisioner
import ru.telrimex.vpn.vpn.TelrimexUpdate
import ru.telrimex.vpn.vpn.TelrimexUpdateClient

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 runs StubServerRule's before first, so the API URL system property and the Android
     * id are set before the compose rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read wraps the current application in its shadow. Started activities queue
     * there, and nextStartedActivity pops one, giving null once the queue is empty.
     */
    private val application get() = shadowOf(RuntimeEnvironment.getApplication())



    @Test
    fun anUpdateIsFoundDownloadedAndHandedToTheInstaller() {
        compose.tap("НАСТРОЙКИ · О TELRIMEX")
        compose.tap("ПРОВЕРИТЬ ОБНОВЛЕНИЯ")
        // The first check runs before anything is published, when the stub feed still offers
        // version 14 named 0.4.6-rc1, so it must report the installed build as the latest.
        compose.waitFor("У тебя последняя версия")
        // 200 000 bytes filled with the index times 7, wrapped to a byte (index 37 gives 259,
        // stored as 3). The file comparison at the end would then catch a truncated or reordered
        // download.
        val apk = ByteArray(200_000) { (it * 7).toByte() }
        stub.server.publishUpdate(15, "0.4.7", apk)
        compose.tap("ПРОВЕРИТЬ ОБНОВЛЕНИЯ")
        compose.waitFor("Доступна версия 0.4.7")
        compose.tap("СКАЧАТЬ 0.4.7")
        compose.waitFor("Скачиваем Telrimex 0.4.7… 100%")
        // The download finishes asynchronously, so this waits up to 5 seconds for the install
        // intent instead of reading the queue at once.
        compose.waitUntil(5000) { application.peekNextStartedActivity() != null }
        val install = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // A content URI under the updates authority, not a file path, so the installer can read it
        // only through the read-grant flag checked next.
        assertEquals("content://ru.telrimex.vpn.updates/updates/telrimex-0.4.7.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(stub.context.filesDir, "updates/telrimex-0.4.7.apk").readBytes())
        assertTrue("update_started" in stub.server.events)
    }

    @Test
    fun aFailedDownloadShowsAFriendlyError() {
        // Published before the first tap, so the first check already offers 0.4.7.
        stub.server.publishUpdate(15, "0.4.7", ByteArray(10))
        compose.tap("НАСТРОЙКИ · О TELRIMEX")
        compose.tap("ПРОВЕРИТЬ ОБНОВЛЕНИЯ")
        compose.waitFor("Доступна версия 0.4.7")
        // Closing the server after the offer is on screen makes only the download request fail.
        stub.server.close()
        compose.tap("СКАЧАТЬ 0.4.7")
        compose.waitFor("Нет связи с сервером Telrimex. Проверьте интернет и попробуйте ещё раз.")
        // A failed download must start no installer, so the queue of started activities stays
        // empty.
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun eachLinkOpensItsAddressAndDiagnosticsAreCopied() {
        compose.tap("ТЕХПОДДЕРЖКА")
        compose.tap("НАСТРОЙКИ · О TELRIMEX")
        compose.tap("САЙТ TELRIMEX")
        compose.tap("КОНФИДЕНЦИАЛЬНОСТЬ")
        // Drains the whole queue of started activities, including the support link tapped before
        // settings opened; the set ignores their order and any duplicates.
        val opened = generateSequence { application.nextStartedActivity }.map { it.dataString }.toSet()
        assertEquals(
            setOf("https://support.telrimex.example", "https://telrimex.example", "https://telrimex.example/privacy"),
            opened,
        )
        compose.tap("СКОПИРОВАТЬ ДИАГНОСТИКУ")
        compose.waitFor("Диагностика скопирована")
        val clip = stub.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // A fresh provisioner on the same context must derive the same id that the app put in the
        // clipboard, and that id is 8 characters long.
        val diagnosticId = TelrimexProvisioner(stub.context).diagnosticId()
        assertEquals(8, diagnosticId.length)
        assertTrue(clip.contains("ID: $diagnosticId") && clip.contains("0.4.6-rc1") && clip.contains("Disconnected"))
    }

    /**
     * Calls checkForUpdate directly with its own state holders, bypassing the UI, so the two
     * values it writes can be read after each call.
     */
    @Test
    fun onlyANewerVersionCountsAndAFailureKeepsTheOfferedUpdate() = runBlocking {
        val client = TelrimexUpdateClient()
        val availableUpdate = mutableStateOf<TelrimexUpdate?>(null)
        val settingsMessage = mutableStateOf("")
        checkForUpdate(client, availableUpdate, settingsMessage)
        // With the feed at its default version 14, no update is offered.
        assertNull(availableUpdate.value)
        stub.server.publishUpdate(15, "0.4.7", ByteArray(1))
        checkForUpdate(client, availableUpdate, settingsMessage)
        assertEquals(15, availableUpdate.value?.versionCode)
        stub.server.close()
        // With the server closed the check fails: the message changes, but the offer for version
        // 15 from the previous check is kept.
        checkForUpdate(client, availableUpdate, settingsMessage)
        assertEquals("Нет связи с сервером Telrimex. Проверьте интернет и попробуйте ещё раз.", settingsMessage.value)
        assertEquals(15, availableUpdate.value?.versionCode)
    }

    @Test
    fun anUnknownEventSendsNothing() {
        // Start-up sends two events, first_open and app_open as the last assertion shows; waiting
        // for both keeps the list stable before tracking.
        compose.waitUntil(5000) { stub.server.events.size == 2 }
        // track returns false for a name it does not accept, and sends nothing for it, as the
        // unchanged event list shows.
        assertFalse(TelrimexAnalytics(stub.context).track("screen_view"))
        assertTrue(TelrimexAnalytics(stub.context).track("premium_open"))
        assertEquals(listOf("first_open", "app_open", "premium_open"), stub.server.events)
    }
}
