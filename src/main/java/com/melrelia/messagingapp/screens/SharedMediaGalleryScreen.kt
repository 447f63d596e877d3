/*
 * Shows a grid of images exchanged with one chat partner, read from the local chat database.
 * SharedMediaGalleryScreen holds the state and runs the query once per partnerId. It passes the
 * list, a loading flag and an error message to SharedMediaGalleryContent, which only renders them.
 * The content composable chooses between a spinner, a status message and the grid. It reports taps
 * on the back arrow and on an image through the two callbacks.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melrelia.messagingapp.components.FamSafeLightSystemBars
import com.melrelia.messagingapp.components.FamSafeStatus
import com.melrelia.messagingapp.local.ChatDatabaseHelper
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/**
 * Displays all shared media (images) between the current user and a specific partner.
 */
@Composable
fun SharedMediaGalleryScreen(
    currentUserId: String,
    partnerId: String,
    partnerName: String,
    onNavigateBack: () -> Unit,
    onImageClick: (String) -> Unit
) {
    FamSafeLightSystemBars()

    // loading and error are keyed on partnerId too, so a new partner starts with loading true and
    // no error left over from the previous query.
    var loading by remember(partnerId) { mutableStateOf(true) }
    var error by remember(partnerId) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Remembered with no key, so one helper serves this composition even when partnerId changes.
    val helper = remember { ChatDatabaseHelper(context) }

    // Keyed on partnerId, so switching partners clears the previous list before the new query
    // assigns its result.
    var mediaItems by remember(partnerId) { mutableStateOf<List<String>>(emptyList()) }

    // The effect restarts, cancelling the running one, only when partnerId changes; a change to
    // currentUserId alone does not run the query again.
    LaunchedEffect(partnerId) {
        try {
            // The returned strings are used unchanged as image sources in the grid.
            val results = helper.getSharedMedia(currentUserId, partnerId)
            mediaItems = results
        } catch (e: Exception) {
            error = "Shared media could not be loaded."
        } finally {
            // Runs after both success and failure, so the content switches from the spinner to
            // either the grid or the status message.
            loading = false
        }
    }

    // Receives plain values and callbacks, so the same UI can be driven without a database.
    SharedMediaGalleryContent(
        partnerName = partnerName,
        mediaItems = mediaItems,
        loading = loading,
        error = error,
        onNavigateBack = onNavigateBack,
        onImageClick = onImageClick
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedMediaGalleryContent(
    partnerName: String,
    mediaItems: List<String>,
    loading: Boolean,
    error: String?,
    onNavigateBack: () -> Unit,
    onImageClick: (String) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Shared Media", color = obsidian, fontWeight = FontWeight.Bold)
                        Text(partnerName, color = slate, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, "Back", tint = obsidian, modifier = Modifier.size(34.dp))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = alabaster
    ) { innerPadding ->
        if (mediaItems.isEmpty()) {
            // An empty list covers three cases: still loading, a failed query and a query that
            // found nothing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                // The spinner shows only while the list is empty, so results that have arrived are
                // drawn at once.
                if (loading) {
                    CircularProgressIndicator()
                } else {
                    // After loading, an error message takes precedence over the empty-gallery
                    // text.
                    FamSafeStatus(error ?: "No shared media yet. Photos shared in this conversation will appear here.")
                }
            }
        } else {
            // Adaptive columns fit as many cells of at least 104dp as the width allows. For
            // example, on a 360dp width, 14dp padding per side leaves 332dp; (332 + 8) / (104 + 8)
            // gives 3 columns, which then widen to share the space.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(104.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(alabaster),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // No item key is given, so cells are identified by position and duplicate paths
                // are allowed.
                items(mediaItems) { imgPath ->
                    val context = LocalContext.current
                    val request = ImageRequest.Builder(context)
                        .data(imgPath)
                        .crossfade(true)
                        .build()

                    // aspectRatio(1f) makes each cell square and Crop fills it. clip comes before
                    // clickable, so the touch ripple stays inside the rounded corners. The tap
                    // hands back the same path string that was loaded.
                    AsyncImage(
                        model = request,
                        contentDescription = "Shared Image",
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .clickable { onImageClick(imgPath) },
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}
