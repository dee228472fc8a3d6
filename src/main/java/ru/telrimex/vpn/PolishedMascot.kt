/*
 * Draws the animated mascot picture for the current connection state, choosing a drawable, a
 * spoken description and a motion transform for each state. Four endless animations (float, tilt,
 * breathe, glow) run from one transition whatever the state is, and each state's graphics layer
 * reads only some of them. A Crossfade swaps the picture when the state changes. A glow is drawn
 * behind it only while connecting or connected. The premium flag changes only which drawable is
 * chosen.
 */
package ru.telrimex.vpn

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun PolishedMascot(state: ConnectionState, premiumActive: Boolean = false) {
    // One transition drives all four values, so they keep running across state changes. Their
    // durations differ (2400, 2600, 3200 and 2800 ms), so the reversing cycles drift out of phase
    // with each other.
    val transition = rememberInfiniteTransition(label = "telrimex-art-motion")
    val floatY by transition.animateFloat(
        initialValue = -6f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(animation = tween(2400), repeatMode = RepeatMode.Reverse),
        label = "telrimex-float",
    )
    val tilt by transition.animateFloat(
        initialValue = -1.5f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(animation = tween(2600), repeatMode = RepeatMode.Reverse),
        label = "telrimex-tilt",
    )
    val breathe by transition.animateFloat(
        initialValue = 0.99f,
        targetValue = 1.01f,
        animationSpec = infiniteRepeatable(animation = tween(3200), repeatMode = RepeatMode.Reverse),
        label = "telrimex-breathe",
    )
    // Glow alpha swings between 0.16 and 0.30 and is read only by the halo box below.
    val glow by transition.animateFloat(
        initialValue = 0.16f,
        targetValue = 0.30f,
        animationSpec = infiniteRepeatable(animation = tween(2800), repeatMode = RepeatMode.Reverse),
        label = "telrimex-glow",
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(270.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Pulsing glow behind the mascot while a connection is active or in progress
        if (state == ConnectionState.Connecting || state == ConnectionState.Connected) {
            // The halo is declared before the Crossfade in the centred Box, so the mascot image
            // draws on top of it. It is 72% of the width and 210dp tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .height(210.dp)
                    .alpha(glow)
                    .background(
                        brush = Brush.radialGradient(colors = listOf(Color(0xFFFFC947), Color.Transparent)),
                        shape = CircleShape,
                    ),
            )
        }

        // The lambda reads currentState, not state, so during the 320 ms fade the outgoing picture
        // keeps its own art and transform.
        Crossfade(
            targetState = state,
            animationSpec = tween(320),
            label = "telrimex-state-art",
        ) { currentState ->
            val imageModifier = when (currentState) {
                ConnectionState.Connecting -> Modifier.graphicsLayer {
                    // This is the full swing: floatY from -6 to 6 is taken as dp and turned into
                    // pixels, with a tilt of ±1.5 degrees and a fixed 1.5% enlargement.
                    translationY = floatY.dp.toPx()
                    rotationZ = tilt
                    scaleX = 1.015f
                    scaleY = 1.015f
                }
                ConnectionState.Connected -> Modifier.graphicsLayer {
                    // Because of precedence this is floatY times 0.28dp in pixels, so the image
                    // moves about ±1.68dp. At density 2, floatY 6 gives 6 × 0.56 = 3.36px.
                    translationY = floatY * 0.28f.dp.toPx()
                    // Maps breathe from 0.99–1.01 to 0.995–1.01: at 0.99 it gives 0.995, and at
                    // 1.01 it gives 0.995 + 0.02 × 0.75 = 1.01.
                    val breath = 0.995f + (breathe - 0.99f) * 0.75f
                    scaleX = breath
                    scaleY = breath
                }
                ConnectionState.Blocked -> Modifier.graphicsLayer {
                    translationY = floatY * 0.08f.dp.toPx()
                    // With the 0.35 factor the scale stays between 0.995 and 1.002, and the
                    // vertical drift is only ±0.48dp.
                    val breath = 0.995f + (breathe - 0.99f) * 0.35f
                    scaleX = breath
                    scaleY = breath
                }
                // There is no translation here, only the raw breathe scale of 0.99 to 1.01.
                ConnectionState.Disconnected, ConnectionState.Error -> Modifier.graphicsLayer {
                    scaleX = breathe
                    scaleY = breathe
                }
            }
            // Disconnected and Error share the sleeping art. Blocked ignores the premium flag.
            val imageRes = when (currentState) {
                ConnectionState.Blocked -> R.drawable.telrimex_blocked
                ConnectionState.Connecting -> if (premiumActive) R.drawable.telrimex_premium_flying else R.drawable.telrimex_connecting
                ConnectionState.Connected -> if (premiumActive) R.drawable.telrimex_premium_flying else R.drawable.telrimex_connected
                ConnectionState.Disconnected,
                ConnectionState.Error -> if (premiumActive) R.drawable.telrimex_premium_sleep else R.drawable.telrimex_sleep
            }
            val description = when (currentState) {
                ConnectionState.Blocked -> "Доступ Telrimex заблокирован"
                ConnectionState.Connecting -> "Telrimex подключается"
                ConnectionState.Connected -> "Telrimex защищает соединение"
                ConnectionState.Disconnected,
                ConnectionState.Error -> "Telrimex отдыхает"
            }

            // imageModifier is chained last, so its transform acts on the padded, full-width image
            // as a whole.
            Image(
                painter = painterResource(imageRes),
                contentDescription = description,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .then(imageModifier),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
