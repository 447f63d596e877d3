/*
 * Draws one safe-zone row in a lazy list, showing the zone's name and radius next to a Delete
 * button. The caller owns items, coroutineScope, apiService and the token, and each row shares
 * them. Pressing Delete launches a coroutine in coroutineScope that deletes the zone on the
 * server, fetches the full list again and overwrites items in place. Any failure other than
 * cancellation shows a short toast and leaves items unchanged.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import android.widget.Toast
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.SafeZoneDto
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content for one safe-zone row in a lazy list; index must lie within items, or items[index]
 * throws. A delete refills items with the server's list.
 */
class SafeZoneItemContent(
    private val items: MutableList<SafeZoneDto>,
    private val coroutineScope: CoroutineScope,
    private val apiService: AuthApiService,
    private val cleanToken: String
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The zone is read during composition, so the click handler deletes this zone even if
        // items changes before the row recomposes.
        val zone = items[index]
        // Composition locals can only be read in a composable, so the context is captured here for
        // the toast inside the coroutine.
        val context = LocalContext.current
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = zone.name,
                    color = obsidian,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Radius: ${zone.radius.toInt()}m",
                    color = slate,
                    fontSize = 12.sp
                )
            }
            Button(
                onClick = {
                    coroutineScope.launch {
                        try {
                            val zoneId = zone.id.toString()
                            // Both requests prefix the token with "Bearer ", so cleanToken must
                            // not already carry that prefix.
                            apiService.deleteSafeZone("Bearer $cleanToken", zoneId)
                            // items is replaced only when the refetch returns a non-null body;
                            // otherwise the old list, including the deleted zone, stays. Clearing
                            // and refilling keeps the same list instance that the caller holds.
                            apiService.getSafeZones("Bearer $cleanToken").body()?.let { items.clear(); items.addAll(it) }
                        } catch (e: Exception) {
                            // Cancellation is rethrown so a cancelled scope ends the coroutine
                            // instead of showing the error toast.
                            if (e is CancellationException) throw e
                            // Any other exception from either request lands here.
                            Toast.makeText(context, "Could not delete safe zone", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB84240)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(text = "Delete", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
        }
    }
}
