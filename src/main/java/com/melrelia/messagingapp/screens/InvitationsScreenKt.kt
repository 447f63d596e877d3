/*
 * Two Compose sections for the invitation screen, both built on InvitationLinks. joinSection turns
 * a pasted link into a token held in the caller's pendingToken state, and sets an error message
 * when no token can be read. createdInvitation takes an invitation that already exists, rebuilds
 * its link from the token, draws that link as a QR image, labels it by type and passes it to
 * shareInvitation. Both are ColumnScope extensions, so they must be called inside a Column. All
 * state they read or change lives in the MutableState arguments the caller supplies.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.InvitationCreated
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.DesignLine
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate
import com.melrelia.messagingapp.utils.InvitationLinks
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun ColumnScope.joinSection(invitationLink: MutableState<String>, pendingToken: MutableState<String?>, error: MutableState<String>){
Text(
"Join an invitation",
color = Obsidian,
style = MaterialTheme.typography.titleMedium,
fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
)
Text(
"Open a shared link or scan its QR with your camera. Already installed? Paste the invitation link below.",
color = Slate,
style = MaterialTheme.typography.bodySmall,
)
Row(
modifier = Modifier.fillMaxWidth(),
verticalAlignment = Alignment.CenterVertically,
horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
// Modifier.weight(1f) makes the field take whatever width the button leaves in the row.
OutlinedTextField(
value = invitationLink.value,
onValueChange = { invitationLink.value = it },
label = { Text("Invitation link") },
singleLine = true,
shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
colors = OutlinedTextFieldDefaults.colors(
focusedBorderColor = Cobalt,
unfocusedBorderColor = DesignLine,
focusedLabelColor = Cobalt,
unfocusedLabelColor = Slate,
),
modifier = Modifier.weight(1f),
)
FamSafePrimaryButton(
"Review invitation",
{
// The result is null when the link yields no token. The field is cleared in both cases, so a
// rejected link is thrown away rather than left for editing.
pendingToken.value = InvitationLinks.tokenFromLink(invitationLink.value)
invitationLink.value = ""
// The error is only ever set here, never cleared. After a successful parse, any earlier message
// stays until the caller resets it.
if (pendingToken.value == null) error.value =
"A current FamSafe invitation link is required."
},
modifier = Modifier.heightIn(min = 48.dp),
contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
)
}
}

@Composable
fun ColumnScope.createdInvitation(created: InvitationCreated, context: Context){
// The QR code and the Share button use this same rebuilt link, so both always point at the same
// token.
val link = InvitationLinks.link(created.token)
// Render the invitation link as a 384x384 black-on-white QR bitmap
val bitmap = androidx.compose.runtime.remember(link) {
// The BitMatrix reports true for each dark module, and the loop below maps those to black.
val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 384, 384)
// RGB_565 has no alpha channel, which is enough here because the image is only black and white.
android.graphics.Bitmap.createBitmap(384, 384, android.graphics.Bitmap.Config.RGB_565).also {
for (y in 0 until 384) for (x in 0 until 384) it.setPixel(
x,
y,
if (matrix.get(
x,
y
)
) Color.Black.toArgb() else Color.White.toArgb(),
)
}
}
// Any type other than the two family values, including unknown ones, falls through to the friend
// label.
Text(
when (created.type) {
"FAMILY_CHILD" -> "Add child · expires in 15 minutes"
"FAMILY_ADULT" -> "Adult family · no supervision · expires in 24 hours"
else -> "Add friend · expires in 24 hours"
},
color = Obsidian,
fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
style = MaterialTheme.typography.titleSmall,
)
Box(
modifier = Modifier.fillMaxWidth(),
contentAlignment = Alignment.Center,
) {
// The 384-pixel bitmap is scaled to a 220dp square, so its on-screen sharpness depends on screen
// density.
Image(
bitmap = bitmap.asImageBitmap(),
contentDescription = "Invitation QR code",
modifier = Modifier.size(220.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp)),
)
}
Row(
modifier = Modifier.fillMaxWidth(),
verticalAlignment = Alignment.CenterVertically,
horizontalArrangement = Arrangement.SpaceBetween,
) {
// expires_at is shown exactly as received, without any parsing or formatting.
Text("Expires: ${created.expires_at}", color = Slate, style = MaterialTheme.typography.bodySmall)
FamSafeSecondaryButton(
"Share link",
{ shareInvitation(context, link) },
icon = Icons.Outlined.Share,
contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
)
}
}
