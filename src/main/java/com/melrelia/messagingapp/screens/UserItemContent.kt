package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.obsidian
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope

class UserItemContent(
    private val items: List<UserDto>,
    private val pendingSentRequests: SnapshotStateList<String>,
    private val coroutineScope: CoroutineScope,
    private val apiService: AuthApiService,
    private val cleanToken: String,
    private val selectedChatUserId: MutableState<String?>,
): Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Builds one user card per list row; the four arguments are the row scope, its index, the
     * composer and the change flags.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // A zero in the 0xe bits means the caller left the scope's state unknown, so the composer
        // compares it: 4 for changed, 2 for same.
        if (changed and 0xe == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Same for the index in the 0x70 bits: 32 for changed, 16 for same.
        if (changed and 0x70 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed
        if (dirty and 0x2db != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            // An index outside items throws IndexOutOfBoundsException.
            val user = this.items[index]
            // Must pair with endReplaceableGroup below on every path through the body.
            composer.startReplaceableGroup(873689829)
            sourceInformation(composer, "C*1734@85071L3063:ChatDashboardScreen.kt#pex6hr")
            // The flag is read once per composition; the card also gets the list itself.
            val isPending = this.pendingSentRequests.contains(user.id)
            Surface(
                modifier = Modifier.Companion.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = obsidian,
                border = BorderStroke(1.dp, designLine),
                shadowElevation = 2.dp,
                content = composableLambda(
                    composer,
                    399911400,
                    true,
                    DashboardUserCard(
                        user,
                        isPending,
                        this.coroutineScope,
                        this.apiService,
                        this.cleanToken,
                        this.selectedChatUserId,
                        this.pendingSentRequests,
                    )
                )
            )
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the row's previous content as it was.
            composer.skipToGroupEnd()
        }
    }

}
