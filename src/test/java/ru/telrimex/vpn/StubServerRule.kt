package ru.telrimex.vpn

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import ru.telrimex.vpn.vpn.AwgTunnelManager
import stubs.StubApiServer

/**
 * Starts the stand-in API server and points the app's clients at it; gives the device an Android
 * id, and brings down a tunnel that an earlier test left up in the process-wide manager.
 */
class StubServerRule : ExternalResource() {
    /**
     * Set in before(), so it must not be read before the rule runs.
     */
    lateinit var server: StubApiServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = StubApiServer()
        // Must be set before MainActivity launches; the rule order in the tests ensures this.
        System.setProperty("telrimex.api.url", server.url)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a01d4e7b386")
        // The manager is shared across the process, so a tunnel left up would carry its state into
        // this test.
        AwgTunnelManager.getInstance(context).disconnect()
    }

    override fun after() {
        server.close()
        // Cleared so that nothing later points at the closed port.
        System.clearProperty("telrimex.api.url")
    }
}

/** Taps the first node that shows this text, scrolled into view. */
fun ComposeTestRule.tap(text: String) = onAllNodesWithText(text)[0].performScrollTo().performClick()

/**
 * Fails the test if the text has not appeared within 10 s.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitFor(text: String) = waitUntilAtLeastOneExists(hasText(text), 10_000)

/** The app goes to the background and comes back; onResume bumps resumeTick. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.resume() {
    // STARTED then RESUMED runs onPause and then onResume.
    activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
}
