package ru.telrimex.vpn

import androidx.compose.ui.graphics.Color

/** Text of the labels and headings. */
internal val Ink = Color(0xFF1B1F2A)

/** Secondary text, lighter than [Ink] on the same background. */
internal val Muted = Color(0xFF5F6675)
