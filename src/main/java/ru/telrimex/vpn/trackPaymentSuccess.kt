/*
 * Sends the fixed payment_success event and returns the Boolean that track yields.
 */
package ru.telrimex.vpn

import ru.telrimex.vpn.vpn.TelrimexAnalytics

internal suspend fun trackPaymentSuccess(analytics: TelrimexAnalytics): Boolean =
    analytics.track("payment_success")
