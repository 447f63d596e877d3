/*
 * A FrameLayout that serves as its own lifecycle, saved-state and ViewModel owner and hosts one
 * full-size ComposeView that finds those owners in the view tree. Its lifecycle is CREATED at
 * construction, becomes RESUMED when the view is attached and becomes DESTROYED through close,
 * which also runs on detach. Content passed to content is always wrapped in MessagingAppTheme.
 */
package com.melrelia.messagingapp.components

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme

/**
 * Only a Context constructor exists, which is why the lint check is suppressed.
 */
@SuppressLint("ViewConstructor")
open class SafetyComposeHost(context: Context) : FrameLayout(context), LifecycleOwner, SavedStateRegistryOwner,
    ViewModelStoreOwner {
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    override val viewModelStore = ViewModelStore()
    private val compose = ComposeView(context)

    init {
        // The controller must attach while the lifecycle is still INITIALIZED, so this runs before
        // the state moves to CREATED; restoring from null starts with no saved state.
        saved.performAttach()
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.CREATED
        setViewTreeLifecycleOwner(this)
        setViewTreeSavedStateRegistryOwner(this)
        setViewTreeViewModelStoreOwner(this)
        // The owners are set on the ComposeView as well, so its tree lookup stops at this host.
        compose.setViewTreeLifecycleOwner(this)
        compose.setViewTreeSavedStateRegistryOwner(this)
        compose.setViewTreeViewModelStoreOwner(this)
        compose.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        addView(compose, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override val lifecycle: Lifecycle
        get() = registry
    override val savedStateRegistry: SavedStateRegistry
        get() = saved.savedStateRegistry

    fun content(body: @Composable () -> Unit) {
        compose.setContent { MessagingAppTheme { body() } }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Moving from CREATED to RESUMED passes through STARTED, so observers see both events.
        registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onDetachedFromWindow() {
        // Composition and lifecycle are torn down before the superclass handles the detach.
        close()
        super.onDetachedFromWindow()
    }

    fun close() {
        // Returning early on DESTROYED lets close run more than once without disposing or clearing
        // twice.
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        compose.disposeComposition()
        registry.currentState = Lifecycle.State.DESTROYED
        viewModelStore.clear()
    }
}
