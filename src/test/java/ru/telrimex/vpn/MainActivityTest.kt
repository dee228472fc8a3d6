/*
 * Checks that a fresh launch shows the resting mascot, the start button, the off status and the
 * settings and support entries. It also checks that analytics sends first_open then app_open on
 * the first start. Recreating the activity keeps the same install, so exactly one more app_open
 * arrives.
 */
package ru.telrimex.vpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensTheMainScreenAndReportsEachStart() {
        compose.onNodeWithContentDescription("Telrimex отдыхает").assertExists()
        compose.onNodeWithText("НАЧАТЬ").assertExists()
        compose.onNodeWithText("Telrimex выключен").assertExists()
        compose.onNodeWithText("НАСТРОЙКИ · О TELRIMEX").assertExists()
        compose.onNodeWithText("ТЕХПОДДЕРЖКА").assertExists()
        // Events arrive from off the main thread, so the test waits for both before comparing.
        compose.waitUntil(5000) { stub.server.events.size == 2 }
        assertEquals(listOf("first_open", "app_open"), stub.server.events)

        // A later start of the same install reports app_open alone.
        compose.activityRule.scenario.recreate()
        compose.waitUntil(5000) { stub.server.events.size == 3 }
        assertEquals(listOf("first_open", "app_open", "app_open"), stub.server.events)
    }
}
