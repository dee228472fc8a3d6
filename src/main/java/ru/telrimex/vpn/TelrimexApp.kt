/*
 * Builds the app's single Compose screen and connects it to the tunnel manager, provisioner,
 * billing client and update client. All screen state lives in remembered MutableStates. Helpers
 * such as syncTunnelState and refreshAccountStatus write to those states, and the layout reads
 * them to pick texts, cards and which buttons are enabled. Three effects run. One reports the
 * start once, one follows the manager's tunnel state for as long as the composition lives, and one
 * resyncs each time resumeTick changes. Network and tunnel calls move to Dispatchers.IO, while the
 * state writes stay in the launching coroutine.
 */
package ru.telrimex.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Tunnel
import ru.telrimex.vpn.vpn.AwgTunnelManager
import ru.telrimex.vpn.vpn.TelrimexAccountStatus
import ru.telrimex.vpn.vpn.TelrimexAnalytics
import ru.telrimex.vpn.vpn.TelrimexBillingClient
import ru.telrimex.vpn.vpn.TelrimexPlan
import ru.telrimex.vpn.vpn.TelrimexProvisioner
import ru.telrimex.vpn.vpn.TelrimexUpdate
import ru.telrimex.vpn.vpn.TelrimexUpdateClient

/**
 * These are targets for openLink. TELEGRAM_URL is used only on the blocked card and SUPPORT_URL on
 * both that card and the bottom button. WEBSITE_URL and PRIVACY_URL are used only in settings.
 */
private const val SUPPORT_URL = "https://support.telrimex.example"
private const val WEBSITE_URL = "https://telrimex.example"
private const val PRIVACY_URL = "https://telrimex.example/privacy"
private const val TELEGRAM_URL = "https://telegram.telrimex.example"

/**
 * The main screen: the mascot for the state, the main button, the account, Premium and settings.
 * Each resumeTick syncs the tunnel, the account and a pending order again.
 */
@Composable
fun TelrimexApp(
    tunnelManager: AwgTunnelManager,
    provisioner: TelrimexProvisioner,
    billingClient: TelrimexBillingClient,
    updateClient: TelrimexUpdateClient,
    resumeTick: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Being remembered, one instance serves every recomposition of this screen.
    val analytics = remember { TelrimexAnalytics(context) }
    // The screen starts as Disconnected until the collector or the resumeTick effect reads the
    // real tunnel state.
    val state = remember { mutableStateOf(ConnectionState.Disconnected) }
    val accountStatus = remember { mutableStateOf<TelrimexAccountStatus?>(null) }
    val remainingLabel = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val premiumOpen = remember { mutableStateOf(false) }
    val premiumBusy = remember { mutableStateOf(false) }
    // An empty string means no Premium error is shown (see the check further down).
    val premiumMessage = remember { mutableStateOf("") }
    val plans = remember { mutableStateOf<List<TelrimexPlan>>(emptyList()) }
    val receiptEmail = remember { mutableStateOf("") }
    val settingsOpen = remember { mutableStateOf(false) }
    val settingsMessage = remember { mutableStateOf("") }
    val availableUpdate = remember { mutableStateOf<TelrimexUpdate?>(null) }
    val updateMessage = remember { mutableStateOf<String?>(null) }
    // Remember has no keys here, so both actions keep the scope, clients and states captured in
    // the first composition.
    val openPremium = remember {
        loadPlansAction(scope, analytics, premiumOpen, premiumBusy, premiumMessage, billingClient, plans)
    }
    val buyPlan = remember {
        createOrderAction(scope, receiptEmail, premiumMessage, premiumBusy, provisioner, billingClient, analytics, context)
    }

    // The flag tells trackLifecycle whether an installation already existed. MainActivityTest
    // expects first_open and app_open on the first start, then app_open alone after a recreate.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { trackLifecycle(analytics, provisioner.hasExistingInstallation()) }
    }
    // This effect runs until the composition leaves, so the screen follows tunnel changes made
    // outside the main button.
    LaunchedEffect(Unit) {
        tunnelManager.tunnelState.collect(TunnelStateCollector(tunnelManager, state, accountStatus, message))
    }
    // A new resumeTick cancels the running pass and starts over. The sync comes first so the state
    // matches the tunnel. The refresh that follows may then override it with Blocked and bring the
    // tunnel down.
    LaunchedEffect(resumeTick) {
        syncTunnelState(tunnelManager, state, accountStatus, message)
        refreshAccountStatus(billingClient, provisioner, accountStatus, remainingLabel, tunnelManager, state, message)
        // A failed order read becomes null, so a resume without a server still finishes.
        val order = runCatching { withContext(Dispatchers.IO) { syncedOrder(billingClient) } }.getOrNull()
        // Only a paid order is tracked, followed by a second refresh so the Premium label replaces
        // the quota.
        if (order?.status == "paid") {
            withContext(Dispatchers.IO) { trackPaymentSuccess(analytics) }
            refreshAccountStatus(billingClient, provisioner, accountStatus, remainingLabel, tunnelManager, state, message)
        }
    }

    // The button acts as a toggle: when Connected it disconnects, and otherwise it starts a
    // connect.
    val onMainButton: () -> Unit = {
        scope.launch {
            if (state.value == ConnectionState.Connected) {
                // If the manager does not report DOWN, the screen stays Connected.
                val down = withContext(Dispatchers.IO) { disconnect(tunnelManager) } == Tunnel.State.DOWN
                state.value = if (down) ConnectionState.Disconnected else ConnectionState.Connected
                return@launch
            }
            // Connecting disables the main button, which blocks a second connect while this one
            // runs.
            state.value = ConnectionState.Connecting
            message.value = null
            runCatching {
                withContext(Dispatchers.IO) {
                    analytics.track("connect_tap")
                    // Only the second element of the pair, the resulting tunnel state, decides the
                    // outcome.
                    connectProvisioned(provisioner, tunnelManager).second
                }
            }
                .onSuccess { tunnelState ->
                    if (tunnelState == Tunnel.State.UP) {
                        // The state is set to Connected before connect_success is tracked.
                        // ConnectTest expects connect_tap followed by connect_success.
                        state.value = ConnectionState.Connected
                        withContext(Dispatchers.IO) { analytics.track("connect_success") }
                        connectNowRefresh(billingClient, provisioner, accountStatus, remainingLabel, tunnelManager, state, message)
                    } else {
                        // A connect that returns without UP and without throwing shows
                        // Disconnected with no message.
                        state.value = ConnectionState.Disconnected
                    }
                }
                .onFailure {
                    // friendlyError keeps a server refusal's own text, which then appears as the
                    // Error headline.
                    message.value = friendlyError(it)
                    state.value = ConnectionState.Error
                }
        }
    }
    val onInstallUpdate: (TelrimexUpdate) -> Unit = { update ->
        scope.launch {
            withContext(Dispatchers.IO) { analytics.track("update_started") }
            // Any failure in downloading or opening the file lands in updateMessage instead of
            // propagating.
            runCatching { downloadUpdate(context, update, scope, updateMessage) }
                .onSuccess { file ->
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
                    // The authority must match a FileProvider declared under the package name plus
                    // ".updates". The read grant lets the installer open the content URI.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                }
                .onFailure { updateMessage.value = friendlyError(it) }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFF8EC))
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With no account loaded yet, the mascot is drawn as not Premium.
        PolishedMascot(state.value, accountStatus.value?.premiumActive == true)
        Text(
            text = when (state.value) {
                ConnectionState.Disconnected -> "Telrimex выключен"
                ConnectionState.Connecting -> "Подключаемся…"
                ConnectionState.Connected -> "Соединение защищено"
                ConnectionState.Blocked -> "Доступ приостановлен"
                // The Error case shows the stored message, with a generic line when none was set.
                ConnectionState.Error -> message.value ?: "Не удалось подключиться"
            },
            color = Ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // The quota or Premium line stays hidden until a refresh has filled it in.
        remainingLabel.value?.let { Text(text = it, color = Muted) }
        // The suspension card and the Telegram and support buttons appear only in the Blocked
        // state.
        if (state.value == ConnectionState.Blocked) {
            Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.accessSuspendedCard)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { openLink(context, TELEGRAM_URL) }, content = ComposableSingletons.telegramLabel)
                OutlinedButton(onClick = { openLink(context, SUPPORT_URL) }, content = ComposableSingletons.supportShortLabel)
            }
        }
        // The main button is disabled only while connecting, so Blocked and Error still accept
        // taps.
        Button(
            onClick = onMainButton,
            enabled = state.value != ConnectionState.Connecting,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletons.startLabel,
        )
        OutlinedButton(onClick = openPremium, modifier = Modifier.fillMaxWidth()) {
            Text(text = "TELRIMEX PREMIUM", color = Ink, fontWeight = FontWeight.Black)
        }
        if (premiumOpen.value) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = receiptEmail.value,
                        onValueChange = { receiptEmail.value = it },
                        label = ComposableSingletons.receiptEmailLabel,
                        supportingText = ComposableSingletons.receiptEmailHint,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // While busy, a loading line is shown and every pay button is disabled.
                    if (premiumBusy.value) Text(text = "Загружаем…", color = Muted)
                    plans.value.forEach { plan ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = plan.title, color = Ink, fontWeight = FontWeight.Bold)
                                // For example, a 30-day plan at 29900 minor units reads "30 дн. ·
                                // 299 ₽".
                                Text(text = "${plan.durationDays} дн. · ${priceText(plan)}", color = Muted)
                            }
                            Button(onClick = { buyPlan(plan) }, enabled = !premiumBusy.value) {
                                Text(text = "ОПЛАТИТЬ", fontWeight = FontWeight.Black)
                            }
                        }
                    }
                    // Premium errors are shown in red and only when non-empty.
                    if (premiumMessage.value.isNotEmpty()) Text(text = premiumMessage.value, color = Color(0xFFB3261E))
                }
            }
        }
        TextButton(onClick = { settingsOpen.value = !settingsOpen.value }, content = ComposableSingletons.settingsAboutLabel)
        if (settingsOpen.value) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = "Telrimex 0.4.6-rc1", color = Muted)
                    // The update check runs in the screen's scope, so it ends when the screen
                    // leaves.
                    Button(
                        onClick = { scope.launch { checkForUpdate(updateClient, availableUpdate, settingsMessage) } },
                        content = ComposableSingletons.checkUpdatesLabel,
                    )
                    if (settingsMessage.value.isNotEmpty()) Text(text = settingsMessage.value, color = Ink)
                    // The download button appears only after a check has stored an update.
                    availableUpdate.value?.let { update ->
                        Button(onClick = { onInstallUpdate(update) }) {
                            Text(text = "СКАЧАТЬ ${update.versionName}", fontWeight = FontWeight.Black)
                        }
                    }
                    updateMessage.value?.let { Text(text = it, color = Muted) }
                    TextButton(onClick = { openLink(context, WEBSITE_URL) }, content = ComposableSingletons.websiteLabel)
                    TextButton(onClick = { openLink(context, PRIVACY_URL) }, content = ComposableSingletons.privacyLabel)
                    // The copied text holds the version, the provisioner's diagnosticId and the
                    // name of the current ConnectionState, one per line.
                    TextButton(
                        onClick = {
                            val diagnostics = "Telrimex 0.4.6-rc1\nID: ${provisioner.diagnosticId()}\nСостояние: ${state.value}"
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("Telrimex", diagnostics))
                            setSettingsMessage(settingsMessage, "Диагностика скопирована")
                        },
                        content = ComposableSingletons.copyDiagnosticsLabel,
                    )
                }
            }
        }
        TextButton(onClick = { openLink(context, SUPPORT_URL) }, content = ComposableSingletons.supportLabel)
    }
}

/**
 * The url goes to whichever app handles ACTION_VIEW, started from the composition's context.
 */
internal fun openLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** amountMinor is in minor units: 29900 RUB reads "299 ₽", 29950 RUB "299.50 ₽". */
private fun priceText(plan: TelrimexPlan): String {
    // Any other currency prints its code, so 1999 in EUR becomes "19.99 EUR", because 1999 / 100
    // is 19 and 1999 % 100 is 99.
    val amount = if (plan.amountMinor % 100 == 0L) {
        "${plan.amountMinor / 100}"
    } else {
        "%d.%02d".format(plan.amountMinor / 100, plan.amountMinor % 100)
    }
    return "$amount ${if (plan.currency == "RUB") "₽" else plan.currency}"
}
