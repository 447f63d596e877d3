/*
 * Stores fixed composable lambdas for a bottom sheet and its SOS dialog: a drag handle, a small
 * close icon, a bold "Send SOS" title and an "Alert Message" field label.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate

@Suppress("unused", "UNUSED_PARAMETER")
object ComposableSingletonsUserProfileBottomSheetKt {
  /**
   * The empty 36 by 4 dp box only gives the handle its size; its colour and rounded corners come
   * from the Surface in dragHandle.
   */
  internal val dragHandleBox: @Composable () -> Unit = {
    Box(modifier = Modifier.size(width = 36.dp, height = 4.dp))
  }

  /**
   * Obsidian at 12 percent alpha draws a faint bar, and the 10 dp vertical padding around the 4 dp
   * box makes the handle take 24 dp of height.
   */
  internal val dragHandle: @Composable () -> Unit = {
    Surface(modifier = Modifier.padding(vertical = 10.dp), shape = RoundedCornerShape(2.dp), color = Obsidian.copy(alpha = 0.12f), content = dragHandleBox)
  }

  internal val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = "Close", modifier = Modifier.size(20.dp), tint = Slate)
  }

  internal val sendSosDialogTitle: @Composable () -> Unit = {
    Text(text = "Send SOS", color = Obsidian, fontWeight = FontWeight.Bold)
  }

  internal val alertMessageFieldLabel: @Composable () -> Unit = {
    Text(text = "Alert Message")
  }
}
