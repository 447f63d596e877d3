package com.melrelia.messagingapp.calls

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.SurfaceViewRenderer

@Composable
fun VideoRenderer(client: WebRTCClient, local: Boolean, modifier: Modifier = Modifier, participantId: String? = null) {
    // The factory runs once, so later local or participantId changes don't reattach; onRelease detaches
    // the renderer when the view leaves composition.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            SurfaceViewRenderer(context).also { renderer ->
                // Without a participant id the client's default peer is used.
                if (participantId == null) client.attachRenderer(renderer, local) else client.attachRenderer(renderer, local, participantId)
            }
        },
        onRelease = { renderer -> client.detachRenderer(renderer) },
    )
}
