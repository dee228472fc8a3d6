/*
 * Holds an order as the billing API returns it; checkoutUrl is null when the server sends none.
 */
package ru.telrimex.vpn.vpn

data class TelrimexOrder(
    val orderId: String,
    val planId: String,
    val amountMinor: Long,
    val currency: String,
    val durationDays: Int,
    val status: String,
    val provider: String,
    val checkoutUrl: String?,
)
