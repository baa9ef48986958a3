/*
 * Shared Compose pieces for the desktop screens: a gradient wordmark, selectors, buttons, headers,
 * bordered containers, a connection status row and the bottom tab bar. None of them keeps state.
 * Every chosen, enabled or connected flag comes in as a parameter, and every tap goes back out
 * through a callback. Callers must therefore hold the state and recompose with new values before
 * any highlight moves. Colours come from Brand, so the pieces share one palette.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val CLIENT_VERSION = "5.0.6"

@Composable
fun BrandWordmark() {
    // The brush in TextStyle paints the letters with brandLinearBrush's gradient instead of one
    // solid colour.
    Text(
        "REALITY VPN",
        style = TextStyle(
            brush = brandLinearBrush(),
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 3.sp,
        ),
    )
}

@Composable
fun ModeToggle(
    current: VpnMode,
    enabled: Boolean,
    available: List<VpnMode>,
    onChange: (VpnMode) -> Unit,
) {
    // widthIn(max) comes before fillMaxWidth, so the track fills its parent only up to 390dp. A
    // 600dp window gets a 390dp track, and a 300dp window gets 300dp. Clip comes before background
    // so the fill takes the rounded shape. The 3dp padding after the background insets the
    // segments inside the track.
    Row(
        modifier = Modifier
            .widthIn(max = 390.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(Brand.surface)
            .padding(3.dp),
    ) {
        // Each mode gets weight(1f), so the segments split the inner width evenly. Three modes in
        // a 390dp track share 384dp, which is 128dp each. An empty list draws a bare track. If
        // current is not in the list, no segment is highlighted.
        available.forEach { mode ->
            val active = current == mode
            // Clip comes before clickable, so the ripple stays inside the rounded segment. With
            // enabled false, taps are ignored but the active highlight still shows. heightIn keeps
            // each segment at least 44dp tall.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (active) Brand.surfaceHi else Color.Transparent)
                    .clickable(enabled = enabled) { onChange(mode) }
                    .heightIn(min = 44.dp)
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Text colour follows only whether the mode is active, not whether the toggle is
                // enabled.
                Text(
                    text = mode.title,
                    color = if (active) Brand.textPrimary else Brand.textMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
fun AutoSelectionToggle(
    automatic: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    // Compact toggle: А = automatic selection, Р = manual (ручной) choice.
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(if (automatic) Brand.surfaceHi else Brand.surface)
            .border(1.dp, Brand.border, CircleShape)
            .clickable(enabled = enabled, onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // The background shows the automatic flag, while the text colour shows enabled. A disabled
        // toggle keeps its letter but dims it.
        Text(
            text = if (automatic) "А" else "Р",
            color = if (enabled) Brand.textPrimary else Brand.textMuted,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun PillButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabling the button dims only the text; the background and border stay the same. Clickable
    // comes before padding, so the whole padded pill can be tapped.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Brand.surface)
            .border(1.dp, Brand.border, RoundedCornerShape(18.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 13.dp),
    ) {
        Text(
            text,
            color = if (enabled) Brand.textPrimary else Brand.textMuted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// ── Screen title and card ────────────────────────────────────────────────────

@Composable
fun ScreenTitle(title: String, subtitle: String? = null) {
    // The bottom padding keeps a 16dp gap between the header and whatever follows it.
    Column(Modifier.padding(bottom = 16.dp)) {
        Text(title, color = Brand.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // A null subtitle leaves out the spacer too, so no stray 4dp gap appears under the title.
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = Brand.textMuted, fontSize = 13.sp)
        }
    }
}

@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Content runs in ColumnScope, so children stack vertically and can use weight or align. The
    // clip and the border share the same 16dp shape, so the outline follows the clipped corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Brand.surface)
            .border(1.dp, Brand.border, RoundedCornerShape(16.dp))
            .padding(16.dp),
        content = content,
    )
}

/** A row to choose from, highlighted while chosen, like the plan's term rows. */
internal fun Modifier.choiceRow(chosen: Boolean, enabled: Boolean, onClick: () -> Unit): Modifier = this
    .fillMaxWidth()
    .clip(RoundedCornerShape(12.dp))
    .background(if (chosen) Brand.surfaceHi else Brand.ink)
    .border(1.dp, if (chosen) Brand.blue else Brand.border, RoundedCornerShape(12.dp))
    .clickable(enabled = enabled, onClick = onClick)
    .padding(horizontal = 14.dp, vertical = 10.dp)

// ── Status card ──────────────────────────────────────────────────────────────

@Composable
fun StatusCard(connected: Boolean, title: String, subtitle: String, trailing: String?) {
    // The layout runs left to right: a status dot, a 12dp gap, the text column, then the optional
    // trailing text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Brand.surface)
            .border(1.dp, Brand.border, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 10dp dot turns success-coloured when connected and muted otherwise.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(if (connected) Brand.success else Brand.textMuted),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all leftover width. This pins the trailing text to the
        // right edge and keeps long titles from pushing it out.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (connected) Brand.success else Brand.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(subtitle, color = Brand.textMuted, fontSize = 12.sp)
        }
        // Trailing text always uses the danger colour, whatever the value of connected; null draws
        // nothing.
        if (trailing != null) {
            Text(trailing, color = Brand.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ── Bottom navigation ────────────────────────────────────────────────────────

private val Tab.icon: ImageVector
    get() = when (this) {
        // when is used as an expression over the enum, so it must be exhaustive. Any new Tab entry
        // will fail to compile until it gets an icon here.
        Tab.Plans -> Icons.Filled.CreditCard
        Tab.Support -> Icons.Filled.ChatBubbleOutline
        Tab.Home -> Icons.Filled.PowerSettingsNew
        Tab.Lists -> Icons.Filled.CellTower
        Tab.Settings -> Icons.Filled.Language
    }

@Composable
internal fun BottomNav(current: Tab, onSelect: (Tab) -> Unit) {
    // The bar is a slightly translucent ink strip, and SpaceEvenly spreads the tabs across its
    // full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brand.ink.copy(alpha = 0.92f))
            .padding(top = 8.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs appear left to right in Tab's declaration order.
        Tab.entries.forEach { tab ->
            val active = tab == current
            val tint = if (active) Brand.blue else Brand.textMuted
            // The click is never disabled, so tapping the current tab still calls onSelect with
            // it.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onSelect(tab) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The tab title doubles as the icon's content description for accessibility.
                Icon(tab.icon, contentDescription = tab.title, tint = tint, modifier = Modifier.size(22.dp))
                Spacer(Modifier.height(3.dp))
                Text(tab.title, color = tint, fontSize = 11.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}
