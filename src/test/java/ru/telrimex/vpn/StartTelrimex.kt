package ru.telrimex.vpn

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): the stand-in API server and the real MainActivity under Robolectric,
 * pointed at it. After the start and after each step of -Dsteps (separated by ';') it prints what
 * the screen shows. A step is a text on the screen to tap (the first such), "label=text" to type
 * text into the field with that label, or "resume" (the app comes back to the
 * foreground), "block" (the server blocks this device), "pay" (the payment stand-in marks the
 * orders paid), "update" (the server offers version 15). Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class StartTelrimex {
    /**
     * Outer rule: the server and its URL exist before MainActivity starts.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        show("start")
        // No -Dsteps gives an empty string and only the start screen; blank pieces are dropped, so
        // a trailing ';' is harmless.
        System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            when (step) {
                "resume" -> compose.resume()
                "block" -> stub.server.devices.keys.forEach(stub.server::block)
                "pay" -> stub.server.orders.keys.forEach(stub.server::markPaid)
                "update" -> stub.server.publishUpdate(15, "0.4.7", ByteArray(300_000) { it.toByte() })
                else -> if ('=' in step) {
                    // Splits at the first '=', so a label cannot contain '=' but the typed text
                    // can; the first node with the label gets the text.
                    compose.onAllNodesWithText(step.substringBefore('='))[0].performTextInput(step.substringAfter('='))
                } else {
                    compose.tap(step)
                }
            }
            // Each step, including one that changed nothing, prints its screen.
            show(step)
        }
        println("The server received the events: ${stub.server.events}")
    }

    /** Prints the screen once it has stopped changing, then what the app asked Android to open. */
    private fun show(step: String) {
        // The loop ends once two reads 400 ms apart match; an empty first read skips the loop,
        // since it equals last.
        var last = emptyList<String>()
        var screen = screen()
        while (screen != last) {
            last = screen
            Thread.sleep(400)
            compose.waitForIdle()
            screen = screen()
        }
        println("== $step\n" + screen.joinToString("\n"))
        // Draining empties the queue, so each step prints only what it opened.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        started.asReversed().forEach { println("-> opens ${it.dataString} ${it.type ?: ""}") }
    }

    private fun screen(): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // Descriptions in [ ], editable text in < >, plain text as is; the unmerged tree gives
            // each child its own line, depth first.
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines.add("[$it]") }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines.add(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines.add("<${it.text}>") }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return lines
    }
}
