/*
 * Lets the user confirm an invitation through controls that share Compose MutableState holders
 * passed in by the caller. RoleOptions writes the chosen role string into selectedRole, and
 * ConfirmationButton reads it to decide whether confirming is allowed. On confirm,
 * ConfirmationButton sets isSubmitting and launches redeemInvitation in the given scope, passing
 * the code, child id, role, error and submitting states. CancelButton reads the same isSubmitting
 * flag, so both buttons react to one submission.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.InvitationPreview
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeTertiaryButton
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both radio buttons are driven by the single selectedRole holder, so choosing one deselects the
 * other, and a null value leaves neither selected.
 */
@Composable
internal fun RoleOptions(selectedRole: MutableState<String?>) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The literal set here is the role value that ConfirmationButton later hands to
            // redeemInvitation.
            RadioButton(
                selected = selectedRole.value == "independent",
                onClick = { selectedRole.value = "independent" },
                colors = RadioButtonDefaults.colors(selectedColor = Cobalt)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "I am the child confirming this connection",
                color = Obsidian,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = selectedRole.value == "parent_assisted",
                onClick = { selectedRole.value = "parent_assisted" },
                colors = RadioButtonDefaults.colors(selectedColor = Cobalt)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "Parent-assisted setup (not independent child consent)",
                color = Obsidian,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun ConfirmationButton(
    isSubmitting: MutableState<Boolean>,
    scope: CoroutineScope,
    invitationApi: InvitationApi,
    inviteCode: String,
    childId: String,
    selectedRole: MutableState<String?>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    preview: MutableState<InvitationPreview?>
) {
    if (error.value == null && preview.value != null) {
        // Enabled only when not submitting and either the preview type is not FAMILY_CHILD or a
        // role is chosen. For example, FAMILY_CHILD with a null role gives false, and any other
        // type is enabled at once.
        FamSafePrimaryButton(
            text = "Confirm connection",
            onClick = {
                isSubmitting.value = true
                scope.launch {
                    // isSubmitting was set true just before this launch, so the next recomposition
                    // disables this button and hides Cancel, which blocks a second tap.
                    redeemInvitation(invitationApi, inviteCode, childId, selectedRole, error, isSubmitting)
                }
            },
            // Family child invitations require a role to be chosen first
            enabled = !isSubmitting.value &&
                (preview.value?.type != "FAMILY_CHILD" || selectedRole.value != null),
            isLoading = isSubmitting.value
        )
    } else {
        // Reached when an error is set or no preview has loaded, leaving only a way to dismiss.
        FamSafeTertiaryButton(text = "Close", onClick = onDismiss)
    }
}

@Composable
private fun CancelButton(
    onDismiss: () -> Unit,
    isSubmitting: MutableState<Boolean>
) {
    // Hidden while isSubmitting is true, so the user cannot dismiss through this button until that
    // flag is cleared.
    if (!isSubmitting.value) {
        FamSafeTertiaryButton(text = "Cancel", onClick = onDismiss, contentColor = Slate)
    }
}
