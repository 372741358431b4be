/*
 * Shared Compose building blocks: the colour palette, a text Label, and three tappable or
 * decorative shapes built on it. Action and Badge draw their text through Label on a single line,
 * so long text ends in an ellipsis instead of wrapping.
 */
package dev.calvatix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The app's palette: light page background, dark text, secondary text, light accent fill, accent.
val surface = Color(0xFFF3F6FB)
val navy = Color(0xFF14264B)
val muted = Color(0xFF647184)
val pale = Color(0xFFE4EDFF)
val blue = Color(0xFF2265F1)
/**
 * Used only by Action, for a disabled button.
 */
private val disabledFill = Color(0xFFD9DEE7)

/**
 * Plain text; size is in sp and long text ends with an ellipsis after maxLines.
 */
@Composable
fun Label(
    text: String,
    color: Color = navy,
    size: Int = 14,
    weight: FontWeight = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
) {
    // The ellipsis only applies once maxLines is reached, so with the default value long text
    // simply wraps.
    BasicText(
        text,
        style = TextStyle(color = color, fontSize = size.sp, fontWeight = weight),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A filled button: blue for the primary action, pale for the others and grey while disabled.
 */
@Composable
fun Action(
    text: String,
    primary: Boolean = true,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // clickable sits outside the padding, so the whole padded area takes taps, and after clip, so
    // its ripple keeps the rounded shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (!enabled) disabledFill else if (primary) blue else pale)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The disabled state wins over primary for both the fill and the text colour.
        Label(text, if (!enabled) muted else if (primary) Color.White else blue, 14, FontWeight.Bold, 1)
    }
}

@Composable
fun Badge(text: String, background: Color, foreground: Color, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent corners, which makes a pill shape at any size.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(background)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Label(text, foreground, 11, FontWeight.Bold, 1)
    }
}

/**
 * A text-only button; disabled text is faded grey.
 */
@Composable
fun TextButton(onClick: () -> Unit, text: String, enabled: Boolean = true) {
    Box(
        modifier = Modifier
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 8.dp),
    ) {
        // Unlike Action, no fill is drawn, and the text may wrap over several lines.
        Label(text, if (enabled) blue else muted.copy(alpha = 0.5f), 13, FontWeight.Medium)
    }
}
