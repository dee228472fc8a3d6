package ru.telrimex.vpn

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import ru.telrimex.vpn.vpn.AwgTunnelManager
import stubs.StubApiServer

/**
 * Starts the stand-in API server and points the app's clients at it; gives the device an Android
 * id, and brings down a tunnel that an earlier test left up in the process-wide manager.
 */
class StubServerRule : ExternalResource() {
    lateinit var server: StubApiServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = StubApiServer()
        System.setProperty("telrimex.api.url", server.url)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a01d4e7b386")
        AwgTunnelManager.getInstance(context).disconnect()
    }

    override fun after() {
        server.close()
        System.clearProperty("telrimex.api.url")
    }
}
