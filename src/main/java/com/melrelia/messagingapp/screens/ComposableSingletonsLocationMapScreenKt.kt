package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

// Shared composable lambdas used by the location map screen.
object `ComposableSingletons$LocationMapScreenKt` {
  /**
   * Each lambda is held in an object val, so it is created once and the same instance is passed on
   * every recomposition.
   */
  internal val `lambda$-473306179`: @Composable () -> Unit = {
    Text("Create Geofence Safe Zone", color = obsidian, fontWeight = FontWeight.Bold)
  }

  internal val `lambda$984849102`: @Composable () -> Unit = {
    Text("Zone Name (e.g. Home, School)")
  }

  internal val `lambda$418270820`: @Composable () -> Unit = {
  }

  internal val `lambda$519640806`: @Composable () -> Unit = {
    Text("Manage Safe Zones", color = obsidian,
        fontWeight = FontWeight.Bold)
  }

  /**
   * Padding is applied before fillMaxSize, so the icon fills its bounds inset by 16dp on each
   * side. The colour literal is ARGB with alpha FF, so the tint is fully opaque.
   */
  internal val `lambda$379653156`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Warning, contentDescription = "Location Disabled",
        modifier = Modifier.padding(16.dp).fillMaxSize(), tint = Color(0xFFEF4444))
  }

  /**
   * The ColumnScope receiver means this runs inside a Column, so the title and body text stack
   * vertically.
   */
  internal val `lambda$55449173`: @Composable ColumnScope.() -> Unit = {
    Text("Waiting for family location updates", color = obsidian, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)
    Text(
        "Family locations and parental controls require completed Family pairing. Review invitations in Settings. Friends share locations only with consent.",
        color = slate, style =
            MaterialTheme.typography.bodySmall)
  }

  /**
   * The RowScope receiver lets this fill row-based content slots, such as a button's label.
   */
  internal val `lambda$107031995`: @Composable RowScope.() -> Unit = {
    Text("Send SOS", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
  }

  internal val `lambda$-1013563808`: @Composable RowScope.() -> Unit = {
    Text("View profile", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.labelMedium)
  }

  internal val `lambda$2039135416`: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = slate)
  }

  internal val `lambda$-78508590`: @Composable RowScope.() -> Unit = {
    Text("Close", color = Color.White)
  }

  /**
   * The emoji is written as UTF-16 escapes, and each surrogate pair forms a single code point.
   */
  internal val `lambda$-282491333`: @Composable RowScope.() -> Unit = {
    Text("\uD83D\uDCCD My Location", fontWeight = FontWeight.SemiBold, style =
        MaterialTheme.typography.labelMedium)
  }

  internal val `lambda$-635323086`: @Composable RowScope.() -> Unit = {
    Text("\u2699\uFE0F Manage Zones", fontWeight = FontWeight.SemiBold, style =
        MaterialTheme.typography.labelMedium)
  }

  internal val `lambda$-637926671`: @Composable RowScope.() -> Unit = {
    Text("+ Add Zone", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.labelMedium)
  }

  internal val `lambda$697019817`: @Composable RowScope.() -> Unit = {
    Text("Save Zone", color = Color.White)
  }

  internal val `lambda$-773785543`: @Composable RowScope.() -> Unit = {
    Text("Enable Location", color = obsidian, fontWeight = FontWeight.Bold)
  }

  internal val `lambda$-732222327`: @Composable RowScope.() -> Unit = {
    Text("Delete", color = Color.White, fontSize =
        12.sp)
  }

  internal val `lambda$-135836227`: @Composable RowScope.() -> Unit = {
    Text("Request GPS Ping", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.labelMedium)
  }

  internal val `lambda$-126103187`: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(16.dp), horizontalArrangement =
        Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
      // Fixed sample values. lastUpdatedMs is read each time this lambda runs, so both pins always
      // appear just updated.
      RadarMemberPin(name = "Rudi", photoUrl = null, batteryPct = 84, isZoneOut = false,
          lastUpdatedMs = System.currentTimeMillis(), isAlert = true, telemetry =
              RadarMemberTelemetry(batteryTrendDelta = 0.0, emoji = "\uD83C\uDF92"))
      // This pin differs from the first in isAlert and batteryTrendDelta, so the row shows both
      // settings side by side.
      RadarMemberPin(name = "Sarah", photoUrl = null, batteryPct = 92, isZoneOut = false,
          lastUpdatedMs = System.currentTimeMillis(), isAlert = false, telemetry =
              RadarMemberTelemetry(batteryTrendDelta = 18.0, emoji = "\uD83D\uDE97"))
    }
  }
}
