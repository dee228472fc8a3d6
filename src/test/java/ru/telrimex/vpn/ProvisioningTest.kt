/*
 * Unit tests of TelrimexProvisioner and TelrimexBillingClient against the stub server, with no UI.
 * Both getters build a new instance on every access. Each assertion therefore goes through a fresh
 * object and sees only state kept outside it, which is what the checks on reused keys, tokens and
 * caches depend on.
 */
package ru.telrimex.vpn

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexProvisioner

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    @get:Rule
    val stub = StubServerRule()

    private val provisioner get() = TelrimexProvisioner(stub.context)
    private val billing get() = TelrimexBillingClient(stub.context)

    /**
     * Takes the first config line starting with PrivateKey. It throws if no such line exists.
     */
    private fun privateKeyOf(configText: String) = configText.lines().first { it.startsWith("PrivateKey") }

    @Test
    fun oneIdentityAndKeypairAcrossRegistrationsAndAPendingClaimTokenIsReused() {
        assertFalse(provisioner.hasExistingInstallation())
        // With claims refused, the first provisioning still returns a config but leaves no device
        // token.
        stub.server.refuseClaims = true
        val first = provisioner.getOrProvision()
        assertFalse(billing.hasDeviceToken())
        stub.server.refuseClaims = false
        val second = provisioner.getOrProvision()
        assertTrue(provisioner.hasExistingInstallation())
        assertEquals(privateKeyOf(first.configText), privateKeyOf(second.configText))
        // A single device means the retry re-registered the same device instead of adding one.
        assertEquals(1, stub.server.devices.size)
        // The retry sends the token minted for the failed claim, and it becomes the device token.
        assertEquals(2, stub.server.claimTokens.size)
        assertEquals(1, stub.server.claimTokens.toSet().size)
        assertEquals(stub.server.claimTokens.first(), stub.server.devices.values.single().token)
        assertTrue(billing.hasDeviceToken())
    }

    @Test
    fun aRefusalIsNotMaskedByTheCachedConfigButAnUnreachableServerFallsBackToIt() {
        val registered = provisioner.getOrProvision()
        stub.server.block(stub.server.devices.keys.single())
        // The blocked device's refusal surfaces with the server's text instead of the cached
        // config.
        val refusal = assertThrows(IOException::class.java) { provisioner.getOrProvision() }
        assertEquals("Доступ к Telrimex приостановлен", refusal.message)
        stub.server.close()
        // Only an unreachable server falls back to the config from the first registration.
        assertEquals(registered.configText, provisioner.getOrProvision().configText)
    }

    @Test
    fun withNothingCachedAnUnreachableServerFails() {
        stub.server.close()
        assertThrows(IOException::class.java) { provisioner.getOrProvision() }
        // A failed first provisioning caches no quota.
        assertNull(provisioner.cachedRemainingBytes())
    }

    @Test
    fun theBillingClientRefusesWithoutATokenAndParsesTheOptionalFields() {
        // Without a device token, the status read throws and nothing is cached.
        assertThrows(IOException::class.java) { billing.getAccountStatus() }
        assertNull(billing.cachedAccountStatus())
        provisioner.getOrProvision()
        val free = billing.getAccountStatus()
        assertEquals("free", free.plan)
        assertNull(free.subscriptionExpiresAt)
        assertFalse(free.blocked)
        stub.server.markPaid(billing.createOrder("month", "buyer@mail.example").orderId)
        val premium = billing.getAccountStatus()
        assertTrue(premium.premiumActive)
        // A successful read caches the status it returned.
        assertEquals(premium, billing.cachedAccountStatus())
        // The expiry has ten characters, the same width that refreshAccountStatus keeps with
        // take(10).
        assertEquals(10, premium.subscriptionExpiresAt?.length)
    }
}
