/*
 * Draws a screen-time report from a UsageReportResponse as a column of Compose cards.
 * ScreenTimeDashboard first handles the no-report states, then gets a summary from
 * deviceTimeSummary that drives the header card, and passes the raw response to WeeklyBars, the
 * most-used list, the categories and the full app list. AppUsageRow draws one app using whatever
 * bitmap iconLoader returns for its package. installedAppIcon matches that loader's shape once a
 * Context is bound. The only local UI state is the saveable Show/Hide flag for the full app list.
 */
package com.melrelia.messagingapp.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.melrelia.messagingapp.api.AppUsageReportDto
import com.melrelia.messagingapp.api.UsageReportResponse
import com.melrelia.messagingapp.ui.theme.BlueFaint
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.Coral
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate
import com.melrelia.messagingapp.utils.deviceTimeSummary
import com.melrelia.messagingapp.utils.minutesText
import com.melrelia.messagingapp.utils.syncText
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

// The screen-time screen: today's total against the device limit (a progress
// bar: cobalt under the limit, coral once it's spent), a bar chart of the
// reported days, a most-used list led by app icons, the category breakdown and
// the full app list.
//
// Totals derived from app reports are labelled as a sum so nobody mistakes them
// for a whole-device measurement.
@Composable
fun ScreenTimeDashboard(
    response: UsageReportResponse?,
    isLoading: Boolean,
    statusMessage: String?,
    onRetry: () -> Unit,
    iconLoader: (String) -> ImageBitmap? = remember { { _: String -> null } },
    nowMillis: Long = System.currentTimeMillis(),
) {
    // With no report there is nothing to summarise, so loading wins over a status message, and a
    // status message (shown with onRetry) wins over the empty-state text. The early return keeps
    // the rest of the function away from a null response.
    if (response == null) {
        if (isLoading) {
            FamSafeCard {
                Text("Loading screen time...", color = Slate)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Cobalt)
            }
        } else if (statusMessage != null) {
            FamSafeStatus(statusMessage, true, onRetry)
        } else {
            FamSafeStatus("No screen-time report is available yet.")
        }
        return
    }

    val summary = deviceTimeSummary(response)
    // rememberSaveable keeps the full-list toggle across configuration changes and recreation, and
    // it starts collapsed.
    var showAllApps by rememberSaveable { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FamSafeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Screen time today", color = Slate, style = MaterialTheme.typography.labelLarge)
                    Text(
                        text = summary.todayMinutes?.let(::minutesText) ?: "Not reported",
                        color = Obsidian,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // The note shows only when a number is actually displayed. With null minutes
                    // the headline already reads "Not reported", so the sum label would be
                    // misleading.
                    if (!summary.measured && summary.todayMinutes != null) {
                        Text("Sum of reported app time", color = Slate, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Icon(Icons.Outlined.Timer, null, modifier = Modifier.size(30.dp), tint = Cobalt)
            }

            // Text returns Unit, which is non-null, so the elvis branch runs only when
            // limitMinutes is null, not when the let block finishes.
            summary.limitMinutes?.let { limit ->
                val used = summary.todayMinutes
                // The bar needs a measured whole-device total. An app sum can show a number, but
                // it never fills the limit bar.
                if (used != null && summary.measured) {
                    // The ratio is clamped for the bar only. For example, used 90 and limit 60
                    // gives 1.5, which is drawn as 1.0, and because 90 >= 60 the colour is Coral.
                    val progress = remember(used, limit) { (used.toFloat() / limit).coerceIn(0f, 1f) }
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)),
                        color = if (used >= limit) Coral else Cobalt,
                        trackColor = BlueFaint,
                    )
                }
                // The three cases are checked in order: null remaining means no total yet, zero or
                // below means the limit is spent, and anything above zero is shown as time left.
                val left = summary.remainingMinutes
                val status = when {
                    left == null -> "Daily limit ${minutesText(limit)} · waiting for the phone to report its total"
                    left <= 0 -> "Daily limit of ${minutesText(limit)} reached"
                    else -> "${minutesText(left)} left of ${minutesText(limit)}"
                }
                // Null is treated as 1 so the "waiting" text stays Obsidian. Only a reported zero
                // or negative remainder turns it Coral.
                Text(
                    status,
                    color = if ((left ?: 1) <= 0) Coral else Obsidian,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } ?: Text("No whole-device daily limit", color = Slate, style = MaterialTheme.typography.bodySmall)
            // nowMillis is a parameter with a default, so callers can supply the clock used for
            // the sync text.
            Text(syncText(response.last_sync_at, nowMillis), color = Slate, style = MaterialTheme.typography.bodySmall)
        }

        WeeklyBars(response)

        FamSafeCard(padding = 12.dp, spacing = 8.dp) {
            Text("Most used today", color = Obsidian, fontWeight = FontWeight.Bold)
            // Takes the first five apps with any time today, in the order response.apps arrives.
            // Nothing here sorts them, so the ranking depends on that order.
            val usedToday = response.apps
                .filter { it.today_minutes > 0 }
                .take(5)
            if (usedToday.isEmpty()) {
                Text("No app use reported today.", color = Slate, style = MaterialTheme.typography.bodySmall)
            }
            // iconLoader runs for each row on every recomposition. With the default loader it
            // always returns null, so every row falls back to a letter tile.
            usedToday.forEach { app ->
                AppUsageRow(app, iconLoader(app.package_name), weekly = false)
            }
        }

        // Unlike the most-used card, which prints a message when empty, the category card is left
        // out completely when there are no categories.
        if (response.categories.isNotEmpty()) {
            FamSafeCard(padding = 12.dp, spacing = 8.dp) {
                Text("App categories", color = Obsidian, fontWeight = FontWeight.Bold)
                response.categories.forEach { category ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(category.name, modifier = Modifier.weight(1f), color = Obsidian)
                        Text(
                            "${minutesText(category.today_minutes)} today · ${minutesText(category.week_minutes)} this week",
                            color = Slate,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        if (response.apps.isNotEmpty()) {
            FamSafeCard(padding = 12.dp, spacing = 8.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "All apps (${response.apps.size})",
                        modifier = Modifier.weight(1f),
                        color = Obsidian,
                        fontWeight = FontWeight.Bold,
                    )
                    FamSafeTertiaryButton(
                        if (showAllApps) "Hide" else "Show",
                        { showAllApps = !showAllApps },
                    )
                }
                // The expanded list shows every app with weekly = true, so each row's second line
                // carries week minutes instead of yesterday's.
                if (showAllApps) {
                    response.apps.forEach { app ->
                        AppUsageRow(app, iconLoader(app.package_name), weekly = true)
                    }
                }
            }
        }
    }
}

@Composable
private fun WeeklyBars(response: UsageReportResponse) {
    // A single device total for any day switches the whole chart to device mode.
    val wholeDevice = response.device.totals.isNotEmpty()
    // Without whole-device totals, each day falls back to the sum of the app reports.
    val points = response.days.map { day ->
        val deviceTotal = response.device.totals[day]
        // In device mode, a day missing from totals becomes null (not reported) rather than an app
        // sum, so the bars never mix sources. Otherwise apps missing that day count as 0. For
        // example, by_day values of 30 and 45 make 75.
        val total = deviceTotal ?: if (wholeDevice) null else response.apps.sumOf { it.by_day[day] ?: 0 }
        day to total
    }
    // scale is at least 1, so the division below never divides by zero when every day is 0 or none
    // reported. If max is 120, a 60-minute day gets fraction 0.5.
    val max = points.mapNotNull { it.second }.maxOrNull() ?: 0
    val scale = maxOf(max, 1)

    FamSafeCard(padding = 12.dp, spacing = 8.dp) {
        Text("Last ${response.days.size} days", color = Obsidian, fontWeight = FontWeight.Bold)
        Text(
            if (wholeDevice) "Whole-device time reported by the phone" else "Sum of reported app time",
            color = Slate,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.fillMaxWidth().height(120.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            points.forEach { (day, minutes) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .semantics {
                            // Each column tells accessibility services its raw day string and
                            // value, including the not-reported case.
                            contentDescription = "$day: ${
                                minutes?.let(::minutesText) ?: "not reported"
                            }"
                        },
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val resolved = minutes ?: 0
                    val fraction = resolved.toFloat() / scale
                    // Bars top out at 88dp, which leaves room in the 120dp row for the spacer and
                    // the label. A reported zero still gets 2dp so it is visible, and an
                    // unreported day gets 0dp. The 0.5 example above becomes 44dp.
                    val height = (fraction * 88f).coerceAtLeast(if (minutes == null) 0f else 2f)
                    // The bar for response.reference_date is full Cobalt, and every other day is
                    // drawn at 35% alpha.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(height.dp)
                            .background(
                                if (day == response.reference_date) Cobalt else Cobalt.copy(alpha = 0.35f),
                                RoundedCornerShape(6.dp),
                            ),
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        runCatching {
                            // LocalDate.parse expects ISO dates such as yyyy-MM-dd. Any day string
                            // it can't parse is labelled "?" instead of throwing during
                            // composition.
                            LocalDate.parse(day).dayOfWeek
                                .getDisplayName(TextStyle.NARROW, Locale.getDefault())
                        }.getOrDefault("?"),
                        color = Slate,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun AppUsageRow(app: AppUsageReportDto, icon: ImageBitmap?, weekly: Boolean = false) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Image(
                bitmap = icon,
                contentDescription = null,
                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)),
            )
        } else {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(BlueFaint, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Locale.ROOT keeps the initial independent of the device language. An empty name
                // yields an empty tile.
                Text(
                    (app.app_name ?: app.package_name).take(1).uppercase(Locale.ROOT),
                    color = Cobalt,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                app.app_name ?: app.package_name,
                color = Obsidian,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The second line joins category, limit text and either week or yesterday text with "
            // · ", dropping nulls. If everything is null the joined string is empty, and ifBlank
            // shows the package name instead. The line turns Coral only when remaining_minutes is
            // negative.
            Text(
                listOfNotNull(
                    app.category,
                    app.daily_limit_minutes?.let { limit ->
                        val remaining = app.remaining_minutes
                        // A negative remainder means the app is over its limit, so the overage is
                        // shown as a positive amount. Otherwise the "left" part appears only when
                        // remaining is known.
                        if (remaining != null && remaining < 0) {
                            "${minutesText(-remaining)} over its ${minutesText(limit)} limit"
                        } else {
                            "limit ${minutesText(limit)}${
                                remaining?.let { left -> " · ${minutesText(left)} left" }.orEmpty()
                            }"
                        }
                    },
                    if (weekly) {
                        "${minutesText(app.week_minutes)} this week"
                    } else {
                        // In the most-used list this part is simply dropped when yesterday's
                        // minutes are null.
                        app.yesterday_minutes?.let { "yesterday ${minutesText(it)}" }
                    },
                ).joinToString(" · ").ifBlank { app.package_name },
                color = if ((app.remaining_minutes ?: 0) < 0) Coral else Slate,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(minutesText(app.today_minutes), color = Obsidian, fontWeight = FontWeight.Bold)
            // The Paused tag appears when either the app itself or its category is blocked.
            if (app.is_blocked || app.category_blocked) {
                FamSafeTag("Paused", Coral)
            }
        }
    }
}

// Resolves an icon from the apps installed on this device; null for anything
// we can't resolve, so callers can fall back to a letter tile.
fun installedAppIcon(context: Context, pkg: String): ImageBitmap? =
    try {
        // Any failure, such as a package that isn't installed, falls into the catch below. Icons
        // are rasterised at a fixed 96x96 pixels and then drawn at 34dp.
        context.packageManager.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap()
    } catch (_: Throwable) {
        null
    }
