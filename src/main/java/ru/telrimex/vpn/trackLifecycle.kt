/*
 * Passes the lifecycle event to analytics, together with the flag for an existing installation.
 */
package ru.telrimex.vpn

import ru.telrimex.vpn.vpn.TelrimexAnalytics

internal suspend fun trackLifecycle(analytics: TelrimexAnalytics, existingInstallation: Boolean) {
    analytics.trackLifecycle(existingInstallation)
}
