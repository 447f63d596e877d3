/*
 * Holds composable lambdas that render MainShellScreen in fixed parent and child states, plus
 * content slots that draw only an empty padded box. Each preview pairs hard-coded shell arguments
 * with one content lambda.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Fills the slot, then insets by the PaddingValues it receives.
 */
internal val parentShellContent: @Composable (PaddingValues) -> Unit = { padding -> Box(modifier = Modifier.fillMaxSize().padding(padding)) }

/**
 * Callbacks are empty, so taps change nothing; pendingRequests = 2 and showSetupPrompt = true set
 * the counts shown.
 */
internal val parentShellPreview: @Composable () -> Unit = { MainShellScreen(persona = ShellPersona.Parent, avatarInitials = "CH", subtitle = "Parent View • Full Controls", currentDestination = ShellDestination.Chats, onDestinationChange = {}, onAvatarClick = {}, pendingRequests = 2, showSetupPrompt = true, onOpenSetup = {}, content = parentShellContent) }

internal val childShellContent: @Composable (PaddingValues) -> Unit = { padding -> Box(modifier = Modifier.fillMaxSize().padding(padding)) }

/**
 * Differs from the parent preview only in persona, initials, subtitle and the Controls
 * destination.
 */
internal val childShellPreview: @Composable () -> Unit = { MainShellScreen(persona = ShellPersona.Child, avatarInitials = "MI", subtitle = "Milo • Galaxy A52 (Android 12)", currentDestination = ShellDestination.Controls, onDestinationChange = {}, onAvatarClick = {}, pendingRequests = 2, showSetupPrompt = true, onOpenSetup = {}, content = childShellContent) }

/**
 * Same empty padded box as the content slots above.
 */
internal val emptyShellContent: @Composable (PaddingValues) -> Unit = { padding -> Box(modifier = Modifier.fillMaxSize().padding(padding)) }

internal val emptyShellContentTwo: @Composable (PaddingValues) -> Unit = { padding -> Box(modifier = Modifier.fillMaxSize().padding(padding)) }
