/*
 * Holds fixed Compose content for the location map screen as stored lambda values, so each dialog
 * title, field label, icon and button label is built once and handed to a slot instead of being
 * rebuilt as a new lambda on every recomposition. Lambdas with no receiver fit any plain content
 * slot. Lambdas with a RowScope or ColumnScope receiver can only be invoked inside a row or
 * column, matching the slot they are passed to. No value keeps state, so they can be reused in any
 * order. The sample pin row draws two members with fixed telemetry values.
 */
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
  internal val createSafeZoneDialogTitle: @Composable () -> Unit = {
    Text("Create Geofence Safe Zone", color = obsidian, fontWeight = FontWeight.Bold)
  }

  internal val zoneNameFieldLabel: @Composable () -> Unit = {
    Text("Zone Name (e.g. Home, School)")
  }

  /**
   * Draws nothing, which lets a caller fill a required content slot while showing no output.
   */
  internal val emptyContent: @Composable () -> Unit = {
  }

  internal val manageSafeZonesDialogTitle: @Composable () -> Unit = {
    Text("Manage Safe Zones", color = obsidian,
        fontWeight = FontWeight.Bold)
  }

  /**
   * The icon stretches to the parent's full size minus a 16 dp inset on every side, so its drawn
   * size depends entirely on the container it sits in.
   */
  internal val locationDisabledIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Warning, contentDescription = "Location Disabled",
        modifier = Modifier.padding(16.dp).fillMaxSize(), tint = Color(0xFFEF4444))
  }

  /**
   * The ColumnScope receiver makes the heading and the explanation stack vertically in the
   * caller's column, heading first.
   */
  internal val waitingForLocationsText: @Composable ColumnScope.() -> Unit = {
    Text("Waiting for family location updates", color = obsidian, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)
    Text(
        "Family locations and parental controls require completed Family pairing. Review invitations in Settings. Friends share locations only with consent.",
        color = slate, style =
            MaterialTheme.typography.bodySmall)
  }

  /**
   * A RowScope receiver matches the content slot of Material 3 buttons, which lays its children
   * out in a row, so these labels can only be invoked from such a scope.
   */
  internal val sendSosButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Send SOS", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
  }

  internal val viewProfileButtonLabel: @Composable RowScope.() -> Unit = {
    Text("View profile", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.labelMedium)
  }

  /**
   * Cancel, close, save and delete labels set only a color and keep the default text style, with
   * delete also shrunk to 12 sp. The action labels instead use Bold or SemiBold labelMedium.
   */
  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = slate)
  }

  internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Close", color = Color.White)
  }

  internal val myLocationButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\uD83D\uDCCD My Location", fontWeight = FontWeight.SemiBold, style =
        MaterialTheme.typography.labelMedium)
  }

  internal val manageZonesButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u2699\uFE0F Manage Zones", fontWeight = FontWeight.SemiBold, style =
        MaterialTheme.typography.labelMedium)
  }

  internal val addZoneButtonLabel: @Composable RowScope.() -> Unit = {
    Text("+ Add Zone", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.labelMedium)
  }

  internal val saveZoneButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Save Zone", color = Color.White)
  }

  internal val enableLocationButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Enable Location", color = obsidian, fontWeight = FontWeight.Bold)
  }

  internal val deleteZoneButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Delete", color = Color.White, fontSize =
        12.sp)
  }

  internal val requestGpsPingButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Request GPS Ping", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.labelMedium)
  }

  /**
   * The 12 dp spacing separates the pins horizontally, and top alignment keeps them level when
   * their heights differ.
   */
  internal val samplePins: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(16.dp), horizontalArrangement =
        Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
      // lastUpdatedMs is read from the clock each time this lambda composes, so both pins always
      // carry the current time. Only this pin sets isAlert, and only the second has a nonzero
      // battery trend delta of 18.0.
      RadarMemberPin(name = "Rudi", photoUrl = null, batteryPct = 84, isZoneOut = false,
          lastUpdatedMs = System.currentTimeMillis(), isAlert = true, telemetry =
              RadarMemberTelemetry(batteryTrendDelta = 0.0, emoji = "\uD83C\uDF92"))
      RadarMemberPin(name = "Sarah", photoUrl = null, batteryPct = 92, isZoneOut = false,
          lastUpdatedMs = System.currentTimeMillis(), isAlert = false, telemetry =
              RadarMemberTelemetry(batteryTrendDelta = 18.0, emoji = "\uD83D\uDE97"))
    }
  }
}
