/*
 * Shows a full-screen dialog that counts down from 60 seconds and sends an SOS alert through
 * SocketManager when the count reaches zero. The count reaches zero either by one-second ticks or
 * at once when the immediate-trigger button sets it to zero. A LaunchedEffect keyed on timeLeft
 * drives the ticks and the send, and the countdown and failure flag are held in saveable state
 * that the UI reads. After a successful send the dialog calls the latest onDismiss; if the send
 * throws, it stays open and shows an error line. The cancel button and the dialog's dismiss
 * request close it without sending anything.
 */
package com.melrelia.messagingapp.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.emerald
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import kotlinx.coroutines.delay

/**
 * The onDismiss callback runs in three cases: on the cancel button, on the dialog's own dismiss
 * request such as a back press, and after a send that did not throw.
 */
@Composable
fun PanicCountdownDialog(
    onDismiss: () -> Unit
) {
    // Saved with rememberSaveable, so when the activity is recreated the countdown resumes from
    // its current value (for example 42) instead of restarting at 60.
    var timeLeft by rememberSaveable { mutableIntStateOf(60) }
    // The effect can outlive several recompositions, so reading the callback through
    // rememberUpdatedState makes the post-send dismiss call whatever onDismiss was passed most
    // recently, not the one captured when the effect started.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Set when the SOS send throws, so the dialog stays open and tells the user it was not sent.
    var sosFailed by rememberSaveable { mutableStateOf(false) }
    // Read here in composition because composition locals cannot be read inside the button's click
    // lambda.
    val hapticFeedback = LocalHapticFeedback.current

    // Ticks once per second; when the countdown reaches zero the SOS alert is sent automatically.
    LaunchedEffect(timeLeft) {
        // Each change to timeLeft cancels the running effect and starts a new one, so setting it
        // to zero from the trigger button abandons any pending delay and reaches this branch
        // straight away.
        if (timeLeft <= 0) {
            // A failed send is logged and shown on screen; the dialog stays open in that case.
            try {
                // The same "timer" argument is passed whether zero was reached by ticking or by
                // the immediate-trigger button.
                SocketManager.sendSosAlert("timer")
                // Cleared on success so that an error flag left from an earlier attempt does not
                // keep the dialog open.
                sosFailed = false
            } catch (e: Exception) {
                e.printStackTrace()
                sosFailed = true
            }
            // Runs only when the send attempt did not throw.
            if (!sosFailed) currentOnDismiss()
        } else {
            // One tick per effect run: from 60, sixty delays of one second each bring the value to
            // 0, so the automatic send happens about a minute after the dialog opens.
            delay(1000)
            timeLeft -= 1
        }
    }

    // Passing onDismiss straight through means a back press closes the dialog without sending, and
    // turning off the platform default width lets the backdrop Box cover the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        MessagingAppTheme {
            // The translucent dark backdrop fills the window, and safeDrawingPadding keeps the
            // card clear of the system bars and cutouts before the extra 24dp of padding is
            // applied.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xEB111315))
                    .safeDrawingPadding()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                // The card fills narrow screens but stops growing at 420dp on wide ones.
                Surface(
                    modifier = Modifier
                        .widthIn(max = 420.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(32.dp),
                    color = Color.White,
                    shadowElevation = 16.dp,
                    border = BorderStroke(1.dp, obsidian.copy(alpha = 0.07f))
                ) {
                    // Vertical scrolling keeps the buttons reachable when the screen is short, for
                    // example in landscape or with large font scaling.
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            text = "🚨 HIGH-PRIORITY FAMILY ALERT",
                            color = coral,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .background(coral.copy(alpha = 0.1f), RoundedCornerShape(50))
                                .padding(10.dp)
                        )

                        Text(
                            text = "SOS Check-in Active",
                            color = obsidian,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )

                        Text(
                            text = "Unless cancelled, your emergency location and distress signal will automatically broadcast in:",
                            color = slate,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )

                        // Appears only after a send throws, and because sosFailed is saved, it
                        // still shows after the activity is recreated.
                        if (sosFailed) {
                            Text(
                                text = "The SOS alert could not be sent. Check your connection and contact help directly.",
                                color = coral,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }

                        Surface(
                            shape = RoundedCornerShape(24.dp),
                            color = alabaster,
                            border = BorderStroke(1.dp, coral.copy(alpha = 0.2f)),
                            shadowElevation = 4.dp
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(20.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // padStart keeps the display two digits wide: 7 shows as "07",
                                // while 60 and 10 are left unchanged.
                                Text(
                                    text = timeLeft.toString().padStart(2, '0'),
                                    color = coral,
                                    fontSize = 80.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = FontFamily.Monospace
                                )
                                Text(
                                    text = "SECONDS TO ESCALATION",
                                    color = slate,
                                    fontSize = 10.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }

                        // Setting timeLeft to zero is the whole action: the effect keyed on it
                        // restarts and sends at once, and unlike the cancel button, this path
                        // gives no haptic feedback.
                        Surface(
                            onClick = { timeLeft = 0 },
                            shape = RoundedCornerShape(16.dp),
                            color = coral,
                            contentColor = Color.White
                        ) {
                            Text("TRIGGER IMMEDIATE SOS", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }

                        // A single click gives a long-press haptic and then calls onDismiss, which
                        // closes the dialog before the countdown reaches zero, so no alert is
                        // sent.
                        Button(
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                onDismiss()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = emerald,
                                contentColor = obsidian
                            )
                        ) {
                            Text("🛑 SLIDE TO CANCEL ALERT", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
