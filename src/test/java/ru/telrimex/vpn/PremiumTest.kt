/*
 * Robolectric tests of the Premium flow covering plan prices, order creation opening the checkout,
 * resumes polling the order, and the billing client's parsing. The UI tests go through
 * MainActivity and the stub server. The last test calls TelrimexProvisioner and
 * TelrimexBillingClient directly on the test thread.
 */
package ru.telrimex.vpn

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexProvisioner

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()


    private fun openPlans() {
        compose.tap("TELRIMEX PREMIUM")
        compose.waitFor("Premium на месяц")
    }

    @Test
    fun buyingPremiumOpensTheCheckoutAndThePaidOrderBringsPremium() {
        openPlans()
        // Whole amounts in rubles print without decimals through priceText.
        compose.waitFor("30 дн. · 299 ₽")
        compose.waitFor("365 дн. · 2490 ₽")
        // The email field is found by its label text.
        compose.onNodeWithText("Email для чека").performTextInput("buyer@mail.example")
        compose.tap("ОПЛАТИТЬ")
        compose.waitUntil(10_000) { stub.server.orders.isNotEmpty() }
        val order = stub.server.orders.values.single()
        // The checkout arrives as a started activity. Peeking waits without consuming it, and the
        // next line takes it off Robolectric's queue.
        compose.waitUntil(5000) { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val checkout = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("https://pay.billing.example/checkout/${order.id}", checkout.dataString)

        // Unpaid, the order stays pending across a resume; paid, the next resume brings Premium.
        compose.resume()
        compose.waitForIdle()
        // An unpaid order is still pending on the server after the resume.
        assertEquals("pending", order.status)
        stub.server.markPaid(order.id)
        compose.resume()
        // The resume sees the paid order, refreshes the account and shows the Premium expiry.
        compose.waitFor("Premium до ${order.device.premiumUntil}")
        compose.waitUntil(5000) { "payment_success" in stub.server.events }
        // Filtering on "p" collects the Premium and payment events in the order they arrived.
        assertEquals(
            listOf("premium_open", "payment_started", "payment_success"),
            stub.server.events.filter { it.startsWith("p") },
        )
    }

    @Test
    fun aRefusedOrderShowsTheServersDetail() {
        openPlans()
        // Paying with the email left empty gets a server refusal, and friendlyError shows that
        // refusal's own text.
        compose.tap("ОПЛАТИТЬ")
        compose.waitFor("Укажите email для чека")
    }

    @Test
    fun unreachablePlansShowAFriendlyError() {
        // A closed server makes loading the plans fail with a connection error, which becomes the
        // plain sentence.
        stub.server.close()
        compose.tap("TELRIMEX PREMIUM")
        compose.waitFor("Нет связи с сервером Telrimex. Проверьте интернет и попробуйте ещё раз.")
    }

    @Test
    fun onlyAPendingOrderIsKeptAndThePlansAndOrdersParse() {
        // Provisioning first gives the billing client a device token to act with.
        TelrimexProvisioner(stub.context).getOrProvision()
        val billing = TelrimexBillingClient(stub.context)
        // The year plan comes without a currency.
        assertEquals(listOf("RUB", "RUB"), billing.listPlans().map { it.currency })
        // The email is passed with spaces around it.
        val order = billing.createOrder("month", " buyer@mail.example ")
        assertEquals("pending", billing.syncPendingOrder()?.status)
        stub.server.markPaid(order.orderId)
        val paid = billing.syncPendingOrder()
        assertEquals("paid", paid?.status)
        // A null checkout_url reads as none.
        assertNull(paid?.checkoutUrl)
        // Once the paid order has been returned, it is no longer kept, so a third sync finds
        // nothing.
        assertNull(billing.syncPendingOrder())
    }
}
