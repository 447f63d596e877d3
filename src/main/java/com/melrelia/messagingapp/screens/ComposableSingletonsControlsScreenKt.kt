/*
 * Holds reusable composable pieces for the controls screen: several cards, some fixed labels and
 * titles, a search icon, a loading block and a parent-persona preview. The cards collect
 * AppBlockManager.state with collectAsState, so they recompose whenever that state changes. The
 * extra-time card reads TrustedClock after calling rememberNow, while the routine card keeps its
 * own 30-second tick from the system clock. Each card draws nothing when its data is null or
 * empty.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.RoutineTodayCard
import com.melrelia.messagingapp.components.countdown
import com.melrelia.messagingapp.components.rememberNow
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.TrustedClock
import com.melrelia.messagingapp.utils.minutesText
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay

public object `ComposableSingletons$ControlsScreenKt` {
  internal val extraTimeGrantsCard: @Composable LazyItemScope.() -> Unit = {
    val state by AppBlockManager.state.collectAsState()
    rememberNow()
    val now = TrustedClock.now(LocalContext.current)
    val grants = state.activeGrants(now)
    if (grants.isNotEmpty()) {
      // The test tag lets UI tests find this card; it is shown only while at least one grant is
      // active at the trusted time.
      FamSafeCard(Modifier.testTag("my_extra_time")) {
        Text("Extra time", fontWeight = FontWeight.Bold)
        for (grant in grants) {
          // Adds the remaining time, measured on the trusted clock, to the device's local wall
          // time; integer division drops partial seconds, so 90,500 ms left at 10:00:00 shows as
          // 10:01:30.
          val time = LocalTime.now().plusSeconds((grant.deadline - now) / 1000)
          // A blank grant label falls back to the card heading.
          val label = grant.label.ifBlank { "Extra time" }
          val until = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(time)
          val left = countdown(grant.deadline - now)
          Text("$label: approved until $until ($left left)", color = slate)
        }
      }
    }
  }

  internal val todayRoutineCard: @Composable LazyItemScope.() -> Unit = {
    val state by AppBlockManager.state.collectAsState()
    var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the clock every 30 seconds so today's routine card stays current.
    LaunchedEffect(Unit) {
      // The loop is keyed on Unit, so it starts once and stops only when the card leaves
      // composition; each write to tick triggers a recomposition with the new time.
      while (true) {
        delay(30000L)
        tick = System.currentTimeMillis()
      }
    }
    if (state.routines?.routines?.isNotEmpty() == true) {
      // Shown only when the routines object and its list are both non-null and the list is
      // non-empty.
      RoutineTodayCard(
        state.routines,
        LocalDateTime.ofInstant(Instant.ofEpochMilli(tick), ZoneId.systemDefault()),
      )
    }
  }

  internal val screenTimeLeftCard: @Composable LazyItemScope.() -> Unit = {
    val state by AppBlockManager.state.collectAsState()
    state.deviceLimitMinutes?.let { limit ->
      FamSafeCard {
        Text(
          "Screen time left today",
          color = slate,
          style = MaterialTheme.typography.labelLarge,
        )
        // Integer division rounds down to whole minutes, so 119,999 ms counts as 1 used minute;
        // null means usage could not be read.
        val usedMinutes = state.deviceUsageMillis?.let { (it / 60000).toInt() }
        // With a 120-minute limit, 45 used minutes shows 75 minutes left, while 130 used minutes
        // shows "None left".
        val remaining = when {
          usedMinutes == null -> "Not available"
          usedMinutes >= limit -> "None left"
          else -> minutesText(limit - usedMinutes)
        }
        // Coral marks an exhausted limit; unknown usage stays in the normal colour.
        Text(
          remaining,
          color = if (usedMinutes != null && usedMinutes >= limit) coral else obsidian,
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.headlineSmall,
        )
        // With unknown usage the footer asks for Usage access instead of restating the limit.
        Text(
          if (usedMinutes == null) {
            "FamSafe needs Usage access to count screen time."
          } else {
            "Daily limit " + minutesText(limit) + " \u00b7 calls and emergency access always work"
          },
          color = slate,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }

  internal val appSearchPlaceholder: @Composable () -> Unit = {
    Text("Search apps or package ID\u2026")
  }

  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null, tint = slate)
  }

  internal val parentControlsPreview: @Composable () -> Unit = {
    ControlsScreen(ShellPersona.Parent, null, null)
  }

  /**
   * Without a progress value the bar is indeterminate and animates until the routines finish
   * loading.
   */
  internal val loadingRoutinesContent: @Composable ColumnScope.() -> Unit = {
    Text("Loading routines\u2026", color = slate)
    LinearProgressIndicator(Modifier.fillMaxWidth(), color = cobalt)
  }

  internal val copyForReviewButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Copy for review")
  }

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val copyRoutinesDialogTitle: @Composable () -> Unit = {
    Text("Copy routines to another child")
  }
}
