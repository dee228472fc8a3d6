/*
 * Holds an account's plan, subscription expiry, traffic counters and two separate blocking flags.
 */
package ru.telrimex.vpn.vpn

data class TelrimexAccountStatus(
    val plan: String,
    val premiumActive: Boolean,
    val subscriptionExpiresAt: String?,
    val remainingBytes: Long,
    val freeUsedBytes: Long,
    val totalUsedBytes: Long,
    val blocked: Boolean,
    val manualBlocked: Boolean,
)
