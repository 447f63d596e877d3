package com.melrelia.messagingapp.calls

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.SurfaceViewRenderer

@Composable
fun VideoRenderer(client: WebRTCClient, mirror: Boolean, modifier: Modifier = Modifier, sinkId: String? = null) {
    // The factory runs once, so later mirror or sinkId changes don't reattach; onRelease detaches
    // the renderer when the view leaves composition.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            SurfaceViewRenderer(context).also { renderer ->
                // Without a sink id the client's default sink is used.
                if (sinkId == null) client.attachRenderer(renderer, mirror) else client.attachRenderer(renderer, mirror, sinkId)
            }
        },
        onRelease = { renderer -> client.detachRenderer(renderer) },
    )
}
