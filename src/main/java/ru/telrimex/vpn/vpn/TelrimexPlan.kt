/*
 * Immutable description of a purchasable plan: id, title, length in days, price and currency.
 */
package ru.telrimex.vpn.vpn

data class TelrimexPlan(
    val id: String,
    val title: String,
    val durationDays: Int,
    val amountMinor: Long,
    val currency: String,
)
