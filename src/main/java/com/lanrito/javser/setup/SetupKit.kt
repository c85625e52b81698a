/*
 * Draws the setup screen's shared controls: a button, a read-only path box, a progress bar and a
 * checkbox row. Each interactive control remembers its own MutableInteractionSource, reads hover
 * or press state from it and passes the chosen colour to animateColorAsState, so fill changes fade
 * over the same tween length. No state is shared between controls: callers own the enabled and
 * checked flags and get clicks back through their lambdas.
 */
package com.lanrito.javser.setup

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Solid button. [label] is uppercased. Every button is [primary]: there is one style. */
@Composable
fun JvButton(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    small: Boolean = false,
    onClick: () -> Unit,
) {
    // The same source is handed to clickable below, so the hover and press states collected here
    // come from that modifier's interactions.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val pressed by src.collectIsPressedAsState()
    val fill by animateColorAsState(
        targetValue = when {
            // Disabled is tested first, so a disabled button never shows the press or hover fill;
            // it reuses the hover colour instead.
            !enabled -> Jv.n100
            // Pressed comes before hovered because a pressed mouse pointer is usually also
            // hovering, and the press fill must win.
            pressed -> Jv.n200
            hovered -> Jv.n100
            else -> Jv.white
        },
        animationSpec = tween(Jv.motionMs), label = "btnFill",
    )
    val hpad = if (small) 10.dp else 14.dp
    val h = if (small) Jv.heightSm else Jv.heightMd
    // Modifier order matters: clip runs before background so the fill keeps the rounded corners,
    // and padding comes last so it sits inside the border and the click area.
    Box(
        modifier = modifier
            .height(h)
            .clip(RoundedCornerShape(Jv.radius))
            .background(fill)
            .border(1.dp, if (enabled) Jv.lineStrong else Jv.line, RoundedCornerShape(Jv.radius))
            .clickable(
                interactionSource = src,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = hpad),
        contentAlignment = Alignment.Center,
    ) {
        // With softWrap off and one line, a label wider than the button is cut off with an
        // ellipsis rather than growing the fixed height.
        Text(
            text = label.uppercase(),
            style = Jv.bodyMedium,
            color = if (enabled) Jv.n900 else Jv.inkDisabled,
            letterSpacing = 0.35.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Read-only box showing a path, at most two lines. */
@Composable
fun JvPathBox(path: String, modifier: Modifier = Modifier) {
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // Only hover changes the fill here; the box has no click handler, so the hoverable modifier is
    // the only source of interactions.
    val fill by animateColorAsState(
        if (hovered) Jv.n100 else Jv.white, tween(Jv.motionMs), label = "pathFill"
    )
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = Jv.heightSm)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Jv.radius))
            .background(fill)
            .border(1.dp, Jv.lineStrong, RoundedCornerShape(Jv.radius))
            .hoverable(src)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // With softWrap false, text breaks only at explicit newlines, so a long single-line path
        // ends in an ellipsis on its first line and the second line is used only if the path holds
        // a newline.
        Text(
            text = path,
            style = Jv.body,
            color = Jv.ink,
            maxLines = 2,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Progress bar. Greys only: a light track with a darker fill.
 * [fraction] is clamped to 0f..1f.
 */
@Composable
fun JvProgress(fraction: Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(Jv.n200),
    ) {
        // The inner bar's width is a fraction of the track's width: 0.4f fills 40 percent, 1.4f is
        // clamped to a full bar and -0.2f to an empty one.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Jv.n600)
        )
    }
}

/** Boxed checkbox + label row. */
@Composable
fun JvCheckbox(
    checked: Boolean,
    label: String,
    modifier: Modifier = Modifier,
    onToggle: () -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // A checked box always shows the checked fill; the hover fill shows only while unchecked.
    val fill by animateColorAsState(
        if (checked) Jv.n900 else if (hovered) Jv.n100 else Jv.white,
        tween(Jv.motionMs), label = "checkFill",
    )
    // The whole row, including the label, is the click target, and with no indication the animated
    // fill is the only visual feedback.
    Row(
        modifier = modifier.clickable(interactionSource = src, indication = null, onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(Jv.radiusSm))
                .background(fill)
                .border(1.dp, if (checked) Jv.n900 else Jv.lineStrong, RoundedCornerShape(Jv.radiusSm)),
        ) {
            if (checked) {
                // The 18dp box minus 4dp padding on each side leaves a 10dp square canvas, so the
                // tick runs from (0, 5.5dp) down to (3.8dp, 9.2dp) and up to (10dp, 1.2dp).
                Canvas(Modifier.fillMaxSize().padding(4.dp)) {
                    val w = 2.dp.toPx()
                    val path = Path().apply {
                        moveTo(size.width * 0f, size.height * 0.55f)
                        lineTo(size.width * 0.38f, size.height * 0.92f)
                        lineTo(size.width * 1f, size.height * 0.12f)
                    }
                    // Round caps soften the ends of the 2dp stroke so the tick does not end in
                    // square corners.
                    drawPath(path, Jv.white, style = Stroke(width = w, cap = StrokeCap.Round))
                }
            }
        }
        Text(label, style = Jv.body, color = Jv.ink)
    }
}
