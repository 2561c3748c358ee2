/*
 * Draws an animated scanning indicator: stroked rings grow outward and fade behind a centred text
 * label. One infinite transition drives three values from 0 to 1, each with its own start delay.
 * The Canvas reads those values on every frame to size and tint each ring.
 */
package com.telletia.nfc.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Pulsing concentric rings drawn behind a status label.
 */
@Composable
fun ScanPulse(
    label: String,
    modifier: Modifier = Modifier,
) {
    // One transition owns all ring animations, so they share a clock and stop together when this
    // leaves composition.
    val transition = rememberInfiniteTransition(label = "scan")
    // Read here because the Canvas draw scope cannot access MaterialTheme.
    val primary = MaterialTheme.colorScheme.primary

    // Each ring expands and fades on a staggered loop.
    val rings = (0..2).map { i ->
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2_000, delayMillis = i * 650, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "ring$i",
        )
    }

    Box(
        modifier = modifier.size(160.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(160.dp)) {
            // Half the smaller side keeps every ring inside the square.
            val maxR = size.minDimension / 2f
            rings.forEach { ring ->
                val p = ring.value
                // Progress p sets the radius from 34% to 100% of maxR and the alpha from 0.5 to 0.
                // For example, at p = 0.5 the radius is 67% and the alpha is 0.25.
                drawCircle(
                    color = primary.copy(alpha = (1f - p) * 0.5f),
                    radius = maxR * (0.34f + 0.66f * p),
                    style = Stroke(width = 3f),
                )
            }
            // Solid accent dot at the core.
            drawCircle(color = primary.copy(alpha = 0.12f), radius = maxR * 0.3f)
        }
        // The label is placed after the Canvas, so it paints above the rings.
        Text(text = label, style = MaterialTheme.typography.labelMedium, color = primary)
    }
}
