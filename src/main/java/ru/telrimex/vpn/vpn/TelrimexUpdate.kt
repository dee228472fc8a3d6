package ru.telrimex.vpn.vpn

/**
 * The newest build that the update feed offers; apkUrl is where its APK is downloaded from.
 */
data class TelrimexUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
)
