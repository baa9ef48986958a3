/*
 * Draws the home screen's pill-shaped connect button, with its label, icon tint, accessibility
 * state and optional progress bar all taken from a ConnectionVisualState and a progress fraction.
 * A click plays long-press haptics only when brand animations are enabled, then calls the caller's
 * onClick. While the state locks the connect action, a thin progress bar shows under the label and
 * screen readers hear the state title with a rounded percentage.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun HomeConnectAction(
  state: ConnectionVisualState,
  progress: Float,
  onClick: () -> Unit,
  enabled: Boolean,
) {
  val motion = rememberBrandAnimationsEnabled()
  val haptics = LocalHapticFeedback.current
  // NaN or infinite progress falls back to 0, and finite values are clamped to 0..1, so 1.4
  // becomes 1 and -0.2 becomes 0, keeping both the bar and the spoken percentage in range.
  val boundedProgress = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
  val label = state.connectActionLabel()
  // One accent colour is shared by the icon and the progress bar, white once connected and cyan in
  // every other state.
  val accent = if (state == ConnectionVisualState.Connected) Color.White else RealityCyan
  // When disabled during a locking state, content keeps the primary text colour so the label stays
  // readable; other disabled states use the muted colour.
  Button(
    onClick = {
      if (motion) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
      onClick()
    },
    modifier = Modifier
      .heightIn(min = 50.dp)
      .semantics {
        // The percentage is the bounded fraction times 100, rounded, so 0.456 is spoken as the
        // title followed by "46 процентов".
        stateDescription = if (state.locksConnectAction) {
          "${state.title()}, ${(boundedProgress * 100).roundToInt()} процентов"
        } else {
          state.title()
        }
      },
    enabled = enabled,
    shape = RoundedCornerShape(50),
    colors = ButtonDefaults.buttonColors(
      containerColor = Color(0xFF05110D).copy(alpha = 0.86f),
      contentColor = Brand.textPrimary,
      disabledContainerColor = Brand.surface.copy(alpha = 0.86f),
      disabledContentColor = if (state.locksConnectAction) Brand.textPrimary else Brand.textMuted,
    ),
    border = BorderStroke(
      1.dp,
      Brush.linearGradient(
        colors = listOf(
          Color.White.copy(alpha = 0.28f),
          Brand.success.copy(alpha = 0.12f),
          RealityCyan.copy(alpha = 0.48f),
        ),
      ),
    ),
  ) {
    Column(
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // The icon is decorative, so it has no description; the label and stateDescription carry
        // its meaning.
        Icon(
          Icons.Filled.PowerSettingsNew,
          contentDescription = null,
          modifier = Modifier.size(21.dp),
          tint = accent,
        )
        Text(label, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, textAlign = TextAlign.Center)
      }
      if (state.locksConnectAction) {
        LinearProgressIndicator(
          progress = { boundedProgress },
          modifier = Modifier.size(width = 120.dp, height = 2.dp),
          color = accent,
          trackColor = accent.copy(alpha = 0.12f),
        )
      }
    }
  }
}
