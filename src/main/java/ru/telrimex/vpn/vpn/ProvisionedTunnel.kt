/*
 * Holds a tunnel config together with the account's plan and remaining traffic.
 */
package ru.telrimex.vpn.vpn

data class ProvisionedTunnel(
    val configText: String,
    val remainingBytes: Long,
    val plan: String,
    val premiumActive: Boolean,
    val subscriptionExpiresAt: String?,
)
