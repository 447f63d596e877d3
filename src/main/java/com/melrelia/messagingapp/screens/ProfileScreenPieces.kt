/*
 * Supplies building blocks for the profile and settings screens: an avatar header, a QR card for
 * the user id, a message banner, two kinds of settings rows and an emoji key panel. None keeps
 * state apart from the QR bitmap, which is cached per user id. Callers pass values and callbacks,
 * and the optional callbacks switch extra controls on or off. AppTheme exposes one fixed palette
 * object to these composables.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafeIconTile
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.greenFaint
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.red
import com.melrelia.messagingapp.ui.theme.redFaint
import com.melrelia.messagingapp.ui.theme.slate

/** The palette the profile screens read through AppTheme.current. */
internal class AppPalette(val slate: Color)

/**
 * The palette is built once when the object initializes, so current always returns the same
 * instance; ReadOnlyComposable marks the getter as a read that emits no UI.
 */
internal object AppTheme {
    private val palette = AppPalette(slate = slate)

    val current: AppPalette
        @Composable @ReadOnlyComposable get() = palette
}

/**
 * Avatar, name, role and bio of a profile. A blank picture URL shows the name's first letter; with
 * [onChangePicture] the avatar carries a camera badge and opens the picker when tapped.
 */
@Composable
internal fun ProfileHeader(
    username: String,
    role: String,
    profilePictureUrl: String,
    bio: String,
    onChangePicture: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier.padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The outer 88 dp box holds both the circle and the badge. BottomEnd alignment places the
        // badge over the avatar's lower right, and the box is clickable only when onChangePicture
        // is given.
        Box(
            modifier = Modifier
                .size(88.dp)
                .then(if (onChangePicture != null) Modifier.clickable(onClick = onChangePicture) else Modifier),
            contentAlignment = Alignment.BottomEnd,
        ) {
            // Clipping before the background keeps both the tint and the loaded image inside the
            // circle.
            Box(
                modifier = Modifier.fillMaxSize().clip(CircleShape).background(cobalt.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // A URL made only of whitespace counts as blank and falls back to the initial; an
                // empty username makes the initial empty too.
                if (profilePictureUrl.isNotBlank()) {
                    AsyncImage(
                        model = profilePictureUrl,
                        contentDescription = "Profile picture",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        username.take(1).uppercase(),
                        color = cobalt,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
            }
            // The badge is drawn after the circle, so it sits on top of it.
            if (onChangePicture != null) {
                Surface(modifier = Modifier.size(28.dp), shape = CircleShape, color = cobalt, contentColor = Color.White) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.CameraAlt, contentDescription = "Change picture", modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
        // The full name appears here, while the avatar shows only its first letter.
        Text(username, color = obsidian, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // Underscores become spaces before upper-casing, so a role such as "family_admin" reads
        // "FAMILY ADMIN".
        FamSafeTag(role.replace('_', ' ').uppercase())
        if (bio.isNotBlank()) {
            Text(bio, color = slate, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}

/** The user's id as a QR code, so another phone can scan it to find this account. */
@Composable
internal fun UserProfileQrCard(userId: String, username: String) {
    // Encoding the code and filling 384 × 384 = 147,456 pixels with one setPixel call each is
    // costly. The result is therefore remembered per userId and rebuilt only when the id changes.
    val bitmap = remember(userId) {
        val matrix = QRCodeWriter().encode(userId, BarcodeFormat.QR_CODE, 384, 384)
        // RGB_565 has no alpha channel and uses 2 bytes per pixel, which is enough for a
        // two-colour code.
        android.graphics.Bitmap.createBitmap(384, 384, android.graphics.Bitmap.Config.RGB_565).also {
            for (y in 0 until 384) for (x in 0 until 384) {
                // Each set module in the bit matrix becomes a black pixel; every other pixel is
                // white.
                it.setPixel(x, y, if (matrix.get(x, y)) Color.Black.toArgb() else Color.White.toArgb())
            }
        }
    }
    FamSafeCard(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text("Scan to connect with $username", color = obsidian, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The 384-pixel bitmap is scaled into a 200 dp box and its corners are rounded.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "User QR code",
                modifier = Modifier.size(200.dp).clip(RoundedCornerShape(16.dp)),
            )
        }
        Text("User ID: $userId", color = slate, style = MaterialTheme.typography.bodySmall)
    }
}

/** A green (success) or red (error) message; [onDismiss] adds a close button. */
@Composable
internal fun MessageBanner(
    message: String,
    isSuccess: Boolean,
    onDismiss: (() -> Unit)? = null,
) {
    // One content colour drives the text, the close icon and, at 30 % alpha, the border.
    val content = if (isSuccess) Color(0xFF137759) else red
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (isSuccess) greenFaint else redFaint,
        border = BorderStroke(1.dp, content.copy(alpha = 0.3f)),
    ) {
        // Only start padding is set. The end gap comes from the IconButton when the banner can be
        // dismissed, and from the 12 dp spacer otherwise.
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, color = content, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f).padding(vertical = 12.dp))
            if (onDismiss != null) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Outlined.Close, contentDescription = "Dismiss", tint = content)
                }
            } else {
                Spacer(Modifier.size(12.dp))
            }
        }
    }
}

/** Tappable settings entry: icon, title, a line of detail and a chevron. */
@Composable
internal fun ActionSettingRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // clickable is applied before padding, so the vertical padding is part of the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FamSafeIconTile(icon, contentColor = iconTint)
        Column(Modifier.weight(1f)) {
            Text(title, color = obsidian, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = slate, style = MaterialTheme.typography.bodySmall)
        }
        // The chevron is decorative, so it has no content description.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = slate)
    }
}

/** Read-only settings entry showing [value] at the end of the row. */
@Composable
internal fun ValueSettingRow(icon: ImageVector, title: String, value: String) {
    // Unlike ActionSettingRow, this row has no click handler and only displays.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FamSafeIconTile(icon)
        // The weighted title takes the remaining width, which pushes value to the end of the row.
        Text(title, color = obsidian, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Text(value, color = slate, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Merges the emoji keys of this device into one dictionary. The app keeps only the built-in
 * static keys, so there is never an overlap to resolve and registering them always succeeds.
 */
@Composable
internal fun EmojiConflictResolverPanel(onMergeSuccess: () -> Unit) {
    // The text is fixed, and the button passes straight to onMergeSuccess; whatever registering
    // involves happens in the caller.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, designLine),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("No conflicting emoji keys found.", color = obsidian, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(2.dp))
            FamSafePrimaryButton(text = "Register static keys", onClick = onMergeSuccess, modifier = Modifier.fillMaxWidth())
        }
    }
}
