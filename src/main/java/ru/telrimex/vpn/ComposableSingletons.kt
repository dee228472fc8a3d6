/*
 * Holds fixed Compose UI fragments as lambda values, so screens can pass the same instance into
 * slot parameters instead of building a new lambda on each recomposition. Most take a RowScope
 * receiver, matching row-style slots such as button content; one takes ColumnScope and two take no
 * receiver. None reads state, so each always draws the same text.
 */
package ru.telrimex.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because this is an object, each field is created once, when the object is first accessed, and is
 * then shared by every caller.
 */
object ComposableSingletons {
    internal val settingsAboutLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "НАСТРОЙКИ · О TELRIMEX",
            color = Ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
        )
    }
    /**
     * Unlike most of its neighbours, this label sets no color, so it uses whatever content color
     * the enclosing composable provides; startLabel does the same.
     */
    internal val checkUpdatesLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "ПРОВЕРИТЬ ОБНОВЛЕНИЯ",
            fontWeight = FontWeight.Black,
        )
    }
    internal val supportLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "ТЕХПОДДЕРЖКА",
            color = Ink,
            fontWeight = FontWeight.Black,
        )
    }
    internal val websiteLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "САЙТ TELRIMEX",
            color = Ink,
            fontWeight = FontWeight.Black,
        )
    }
    internal val privacyLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "КОНФИДЕНЦИАЛЬНОСТЬ",
            color = Ink,
            fontWeight = FontWeight.Black,
        )
    }
    internal val copyDiagnosticsLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "СКОПИРОВАТЬ ДИАГНОСТИКУ",
            color = Ink,
            fontWeight = FontWeight.Black,
        )
    }
    internal val startLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "НАЧАТЬ",
            fontWeight = FontWeight.Black,
        )
    }
    /**
     * Lays out its own inner full-width Column with 16.dp padding, so it does not use the
     * ColumnScope receiver for layout.
     */
    internal val accessSuspendedCard: @Composable (ColumnScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Text(
                text = "Доступ к Telrimex приостановлен",
                color = Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
            )
            // Puts a 5.dp gap between the title and the muted explanation below it.
            Spacer(Modifier.height(5.dp))
            Text(
                text = "Если считаете, что это ошибка, обратитесь в техническую поддержку.",
                color = Muted,
                fontSize = 13.sp,
            )
        }
    }
    internal val telegramLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Мы в Telegram",
            color = Ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * Shares the 12.sp bold styling of telegramLabel rather than the Black weight used by the
     * settings labels.
     */
    internal val supportShortLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Support",
            color = Ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * Has no receiver, so it fits slots typed as a bare composable rather than as row or column
     * content.
     */
    internal val receiptEmailLabel: @Composable (() -> Unit) = {
        Text(
            text = "Email для чека",
        )
    }
    /**
     * Sets no styling, so its font and color come from the slot that hosts it.
     */
    internal val receiptEmailHint: @Composable (() -> Unit) = {
        Text(
            text = "ЮKassa отправит чек на этот адрес",
        )
    }
}
