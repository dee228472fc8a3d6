/*
 * Robolectric UI tests that drive MainActivity's main button against StubServerRule's server. They
 * check the interface GoBackend holds, the texts on screen and the analytics events the server
 * received. With order 0, the stub rule wraps the compose rule, so it is set up before the
 * activity launches and torn down after it. Most tests begin with connect(), which taps the button
 * and waits for the connected mascot.
 */
package ru.telrimex.vpn

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.amnezia.awg.backend.GoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telrimex.vpn.vpn.AwgTunnelManager

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()



    private fun connect() {
        compose.tap("НАЧАТЬ")
        // Waits up to ten seconds for the connected mascot's content description.
        compose.waitUntilAtLeastOneExists(hasContentDescription("Telrimex защищает соединение"), 10_000)
    }

    @Test
    fun connectBringsUpTheTunnelThatTheServerAssigned() {
        connect()
        compose.waitFor("Соединение защищено")
        compose.waitFor("Осталось 10.00 ГБ")
        val device = stub.server.devices.values.single()
        // The running interface's Address must equal the address the server gave its single
        // registered device.
        assertEquals(device.address, GoBackend.running.getValue("telrimex0").interfaceFields["Address"])
        compose.waitUntil(5000) { "connect_success" in stub.server.events }
        // Only the connect events are compared, and both must appear, in that order.
        assertEquals(listOf("connect_tap", "connect_success"), stub.server.events.filter { it.startsWith("connect") })
    }

    @Test
    fun disconnectBringsTheTunnelDown() {
        connect()
        // A second tap while Connected takes the disconnect branch.
        compose.tap("НАЧАТЬ")
        compose.waitFor("Telrimex выключен")
        assertNull(GoBackend.running["telrimex0"])
    }

    @Test
    fun theScreenFollowsTheTunnelAndEachResume() {
        connect()
        // The tunnel goes down outside the main button: the collector brings the screen along.
        AwgTunnelManager.getInstance(stub.context).disconnect()
        compose.waitFor("Telrimex выключен")
        connect()
        // The device drops the tunnel without telling the manager: the next resume reads its state.
        GoBackend.running.clear()
        compose.resume()
        compose.waitFor("Telrimex выключен")
    }

    @Test
    fun aBlockedDeviceIsRefusedAndThenShownBlocked() {
        connect()
        compose.tap("НАЧАТЬ")
        compose.waitFor("Telrimex выключен")
        // Blocks the single registered device on the server.
        stub.server.block(stub.server.devices.keys.single())
        compose.tap("НАЧАТЬ")
        // The server's refusal is shown, not masked by the cached config.
        compose.waitFor("Доступ к Telrimex приостановлен")
        // The refused connect leaves no interface running.
        assertNull(GoBackend.running["telrimex0"])
        // The resume reruns refreshAccountStatus, which reads the blocked account and switches to
        // the Blocked card.
        compose.resume()
        compose.waitFor("Доступ приостановлен")
        compose.waitUntilAtLeastOneExists(hasContentDescription("Доступ Telrimex заблокирован"), 5000)
        compose.waitFor("Если считаете, что это ошибка, обратитесь в техническую поддержку.")
        compose.waitFor("Мы в Telegram")
        compose.waitFor("Support")
    }

    @Test
    fun aBlockWhileConnectedBringsTheTunnelDown() {
        connect()
        // A block made while connected is seen only at the next resume.
        stub.server.block(stub.server.devices.keys.single())
        compose.resume()
        compose.waitFor("Доступ приостановлен")
        // The blocked refresh took the tunnel down.
        assertNull(GoBackend.running["telrimex0"])
    }

    @Test
    fun anUnreachableServerStillConnectsWithTheCachedConfig() {
        connect()
        compose.tap("НАЧАТЬ")
        compose.waitFor("Telrimex выключен")
        // With the server closed, only the cached config and status remain.
        stub.server.close()
        connect()
        // The account falls back to the cached status.
        compose.waitFor("Осталось 10.00 ГБ")
    }
}
