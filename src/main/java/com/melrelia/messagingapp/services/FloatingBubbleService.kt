/*
 * Runs a foreground service that draws floating chat bubbles over other apps in one overlay
 * window, built with Compose and driven by the shared FloatingChats state flow. Intents and the
 * companion helpers change that state. onState creates the overlay once and calls applyWindow,
 * which switches the window between a draggable collapsed bubble, a full-screen chat or selector,
 * and a hidden mode used while the app itself is in the foreground. The service is its own
 * lifecycle, saved-state and view-model owner, so Compose and the per-conversation ChatViewModels
 * can live inside the overlay. Losing the session or the overlay permission stops the service, and
 * onDestroy tears down listeners, the window and the stores in a fixed order.
 */
package com.melrelia.messagingapp.services

import android.animation.ValueAnimator
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.calls.CallController
import com.melrelia.messagingapp.components.BubbleAlertKind
import com.melrelia.messagingapp.components.BubbleMessagePreview
import com.melrelia.messagingapp.components.FloatingChatTarget
import com.melrelia.messagingapp.components.FloatingConversationSelector
import com.melrelia.messagingapp.components.FloatingSelectorRow
import com.melrelia.messagingapp.components.SystemFloatingChat
import com.melrelia.messagingapp.components.bubbleMessageText
import com.melrelia.messagingapp.components.floatingCheckInText
import com.melrelia.messagingapp.components.floatingPickUpText
import com.melrelia.messagingapp.components.selectorPreview
import com.melrelia.messagingapp.components.systemChatStatusText
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.screens.ChatViewModel
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.AppVisibility
import com.melrelia.messagingapp.utils.BubbleGeometry
import com.melrelia.messagingapp.utils.BubblePlacement
import com.melrelia.messagingapp.utils.ContactCache
import com.melrelia.messagingapp.utils.FloatingBubblePosition
import com.melrelia.messagingapp.utils.FloatingChatSnapshot
import com.melrelia.messagingapp.utils.FloatingChats
import com.melrelia.messagingapp.utils.FloatingConversation
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.viewmodels.SharedMapViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * A Service has no lifecycle, saved-state or view-model owner, but ComposeView needs all three in
 * its view tree, so the service supplies them itself. onCreate drives the registry up to RESUMED
 * and onDestroy walks it back down to DESTROYED.
 */
class FloatingBubbleService : Service(), LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val viewModelStore = ViewModelStore()
    /**
     * Compose state holding the last accepted snapshot. OverlayContent reads it, so each
     * assignment in onState recomposes the overlay.
     */
    private var snap by mutableStateOf(FloatingChatSnapshot())
    /**
     * True while the app is in the foreground. applyWindow gives it priority over the expanded and
     * selector states, so the overlay hides even with a chat open.
     */
    internal var hiddenForApp by mutableStateOf(false)
    /**
     * Compose state, so the chat UI can react to a drag in progress. While it is true, reposition
     * and layout-driven placement are skipped, so they do not fight the finger.
     */
    private var dragging by mutableStateOf(false)
    /**
     * IME bottom inset in pixels. It is nonzero only in EXPANDED mode on API 30+, and applyWindow
     * resets it to 0 on every collapse or hide.
     */
    private var keyboardInsetPx by mutableIntStateOf(0)
    /**
     * Keyed by conversation id. session() creates entries lazily; onState clears an entry's store
     * once its id leaves the snapshot, and onDestroy clears them all.
     */
    private val sessions = linkedMapOf<String, BubbleSession>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each conversation gets its own ViewModelStore, so clearing one store disposes only that
     * conversation's ChatViewModel.
     */
    private class BubbleSession(val store: ViewModelStore, val model: ChatViewModel)

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    private lateinit var windows: WindowManager
    private lateinit var overlayContext: Context
    private lateinit var sessionPrefs: android.content.SharedPreferences
    private var overlayRoot: OverlayRoot? = null
    private var composeView: ComposeView? = null
    private var windowParams: WindowManager.LayoutParams? = null
    private var snapAnimator: ValueAnimator? = null
    /**
     * Account and token captured from the first accepted start command or state. sessionListener
     * stops the service once either no longer matches the stored session.
     */
    private var ownerId: String? = null
    private var ownerToken: String? = null
    /**
     * Set first thing in onDestroy. Posted callbacks, collectors and animator updates all check
     * it, so none of them touch the window after teardown has begun.
     */
    private var destroying = false
    /**
     * Ensures at most one frame-commit callback is registered per expansion. It is reset when an
     * expansion starts and when showExpanded runs.
     */
    private var revealPending = false
    /**
     * Root size captured on entering EXPANDED. revealExpanded waits until the measured root size
     * differs from it, which shows that the full-screen layout has happened.
     */
    private var expandedFrom = Size(0, 0)
    /**
     * Reveals the expanded window after REVEAL_FALLBACK_MS even if no frame commit is seen, for
     * example when the root size never changes.
     */
    private val revealFallback = Runnable { showExpanded("fallback") }

    internal enum class WindowMode { COLLAPSED, EXPANDED, HIDDEN }
    /**
     * Null until the first applyWindow call, so that first call never matches the early return and
     * always configures the window.
     */
    internal var mode: WindowMode? = null
    internal var placement: BubblePlacement = BubblePlacement()

    /**
     * Runs on any change to the session preferences. Before an owner is captured it does nothing;
     * afterwards, a different user id or token stops the service.
     */
    private val sessionListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        if (ownerId != null && (
            SessionManager.getUserId(this) != ownerId || SessionManager.getToken(this) != ownerToken
        )) stop("session changed")
    }
    /**
     * The check is posted to the main handler so stopping happens on the main thread. The service
     * stops only if the overlay permission is really gone when the post runs.
     */
    private val overlayPermissionListener = AppOpsManager.OnOpChangedListener { _, _ ->
        mainHandler.post { if (!destroying && !Settings.canDrawOverlays(this)) stop("overlay permission withdrawn") }
    }
    /**
     * Lives in the service's own viewModelStore, so it outlasts conversation switches and is
     * cleared only in onDestroy. The factory ignores modelClass and always builds
     * SharedMapViewModel with the current mapApiOverride.
     */
    private val mapModel by lazy {
        ViewModelProvider(
            this,
            SharedMapViewModelFactory()
        )[SharedMapViewModel::class.java]
    }

    // Feeds live locations to the map only while a one-to-one chat is expanded for the session owner.
    internal fun syncMapFeed() {
        // Once teardown has started, the map model is left alone.
        if (destroying) return
        val owner = ownerId ?: return
        val token = ownerToken?.takeIf { it.isNotBlank() } ?: return
        // When a different account is now signed in, the feed is hidden without being initialised
        // with the stale owner's token.
        if (SessionManager.getUserId(this) != owner) {
            mapModel.setUiVisible(false)
            return
        }
        mapModel.initializeData(token, this)
        val selected = snap.selected
        // Example: snap expanded on a one-to-one chat, selector closed, app in background gives
        // visible; the same state with a group selected, or with the app in the foreground, gives
        // hidden.
        mapModel.setUiVisible(
            snap.expanded && !snap.selectorOpen && !hiddenForApp && selected != null && !selected.isGroup
        )
    }

    /**
     * One lazily built Retrofit client, handed to every ChatViewModel created by session().
     */
    private val api by lazy { retrofit2.Retrofit.Builder().client(AuthHttp.base).baseUrl(AppConfig.BASE_URL).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build().create(AuthApiService::class.java) }

    override fun onCreate() {
        super.onCreate()
        // Companion flag; onDestroy clears it.
        running = true
        // The saved-state controller must be attached and restored while the lifecycle is still
        // INITIALIZED, so this comes before the registry events below.
        savedState.performAttach(); savedState.performRestore(null)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // On API 30+ the overlay views use a window context of the overlay type on the default
        // display. Older versions use the service context directly.
        overlayContext = if (Build.VERSION.SDK_INT >= 30) {
            val display = getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
            createDisplayContext(display).createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
        } else this
        windows = overlayContext.getSystemService(WindowManager::class.java)
        // The listener must be registered on the same preferences file that SessionManager writes,
        // or session changes would go unnoticed.
        sessionPrefs = getSharedPreferences("messaging_session", MODE_PRIVATE)
        sessionPrefs.registerOnSharedPreferenceChangeListener(sessionListener)
        getSystemService(AppOpsManager::class.java).startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageName, overlayPermissionListener)
        // The placement must be loaded before the first placeCollapsed, which positions the
        // collapsed window from it.
        placement = FloatingBubblePosition.load(this)
        hiddenForApp = AppVisibility.foreground.value
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL, "Floating chats", NotificationManager.IMPORTANCE_LOW))
        // Declared as a special-use foreground service on API 34+. If promotion fails, the failure
        // is only logged and the service keeps running.
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification(),
                if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
            )
        } catch (e: Exception) { Log.w("FloatingBubble", "Could not promote FloatingBubbleService to foreground", e) }
        // lifecycleScope runs on the main thread, so these collectors can update Compose state and
        // window params directly. They are cancelled when the registry reaches DESTROYED.
        lifecycleScope.launch { FloatingChats.state.collect(::onState) }
        lifecycleScope.launch { AppVisibility.foreground.collect { inForeground ->
            if (destroying) return@collect
            // Toggling hiddenForApp makes applyWindow switch to or from HIDDEN, and the map feed
            // follows the same visibility.
            hiddenForApp = inForeground
            applyWindow(); syncMapFeed()
        } }
        lifecycleScope.launch { FloatingBubblePosition.observe(this@FloatingBubbleService).filterNotNull().collect { saved ->
            val previous = placement
            // A saved fraction equal to the current one is adopted, so a side change still
            // applies. A change of 0.01 or less is ignored. Example: current 0.500 and saved 0.505
            // keeps 0.500; saved 0.520 is adopted.
            placement = if (previous.fraction == saved.fraction ||
                kotlin.math.abs(previous.fraction - saved.fraction) > 0.01f) saved else previous
            reposition()
        } }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Without overlay permission, a user id or a token, the service stops at once. The toast
     * appears only for an add the user asked for, not for one triggered by an incoming message.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val myId = SessionManager.getUserId(this); val token = SessionManager.getToken(this)
        if (!Settings.canDrawOverlays(this) || myId.isNullOrBlank() || token.isNullOrBlank()) {
            if (intent?.action == ACTION_ADD_BUBBLE && !intent.getBooleanExtra(EXTRA_FROM_INCOMING, false)) {
                Toast.makeText(this, "Sign in and allow Draw over other apps to use chat bubbles.", Toast.LENGTH_LONG).show()
            }
            stopSelf()
            // START_NOT_STICKY here and below, so the system does not recreate the service with a
            // null intent after killing it.
            return START_NOT_STICKY
        }
        if (intent != null) when (intent.action) {
            // A missing or blank user id ignores the add. The conversation's name and avatar fall
            // back to cached contact data in conversationFor.
            ACTION_ADD_BUBBLE -> intent.getStringExtra(EXTRA_USER_ID)?.takeIf { it.isNotBlank() }?.let { id ->
                val conversation = conversationFor(this, myId, id, intent.getStringExtra(EXTRA_USERNAME), intent.getStringExtra(EXTRA_AVATAR), intent.getBooleanExtra(EXTRA_IS_GROUP, false))
                val fromIncoming = intent.getBooleanExtra(EXTRA_FROM_INCOMING, false)
                if (fromIncoming) {
                    // The current drag flag is passed along with an incoming message, together
                    // with its preview.
                    FloatingChats.update(myId, myId) { it.incoming(conversation, previewFrom(intent, id), dragging) }
                } else {
                    val open = intent.getBooleanExtra(EXTRA_OPEN_CHAT, false)
                    // openChat true pops the conversation out and expands it in one update;
                    // otherwise it only pops out.
                    FloatingChats.update(myId, myId) { it.popOut(conversation).let { state -> if (open) state.expand() else state } }
                }
            }
            ACTION_REMOVE_BUBBLE -> intent.getStringExtra(EXTRA_USER_ID)?.let { id -> FloatingChats.act(myId) { snapshot -> snapshot.remove(id) } }
            // Replaces the state with an empty snapshot for this owner. onState then sees no
            // conversations and stops the service.
            ACTION_CLOSE_ALL -> FloatingChats.act(myId) { FloatingChatSnapshot(myId) }
        }
        // The owner is captured only once. ACTION_SYNC and other actions reach this line without
        // changing any state.
        if (ownerId == null) { ownerId = myId; ownerToken = token }
        return START_NOT_STICKY
    }

    /**
     * Every emission of FloatingChats.state passes through here on the main thread. Stop checks
     * come first, then session cleanup, lazy overlay creation, window mode and the notification.
     */
    internal fun onState(state: FloatingChatSnapshot) {
        if (destroying) return
        val myId = SessionManager.getUserId(this)
        // An empty list, a foreign owner, a signed-out user or a lost permission all clear snap
        // and stop the service.
        if (myId == null || state.owner != myId || state.conversations.isEmpty() || !Settings.canDrawOverlays(this)) {
            snap = FloatingChatSnapshot(); stop(if (state.conversations.isEmpty()) "no conversations" else "not the signed-in account or no overlay permission"); return
        }
        if (ownerId == null) { ownerId = myId; ownerToken = SessionManager.getToken(this) }
        // Conversations that left the state lose their ChatViewModel. The sessions of those still
        // listed are kept.
        val removed = sessions.keys - state.conversations.map { it.id }.toSet()
        removed.forEach { sessions.remove(it)?.store?.clear() }
        // Must be compared before snap is replaced. Example: 2 old conversations and 3 new ones
        // refreshes the notification text.
        val countChanged = state.conversations.size != snap.conversations.size
        snap = state
        // The overlay is created once per service instance. A window that cannot be added stops
        // the service instead of retrying on every emission.
        if (overlayRoot == null) {
            try {
                createOverlay(myId)
            } catch (e: RuntimeException) {
                Log.e("FloatingBubble", "Could not create chat bubble", e); stopSelf(); return
            }
        }
        applyWindow(); syncMapFeed()
        if (countChanged) updateNotification()
    }

    /**
     * Reuses the session for a known id. Otherwise it builds a store and a ChatViewModel from the
     * repository, the shared api, the current token (or an empty string when none is stored) and
     * the conversation's id, group flag and name.
     */
    private fun session(conversation: FloatingConversation, myId: String): BubbleSession =
        sessions.getOrPut(conversation.id) {
            val store = ViewModelStore()
            val repository = ChatRepository.get(this, myId)
            val factory = ChatViewModel.Factory(
                repository,
                api,
                SessionManager.getToken(this) ?: "",
                conversation.id,
                conversation.isGroup,
                conversation.name
            )
            BubbleSession(store, ViewModelProvider(store, factory)[ChatViewModel::class.java])
        }

    private fun createOverlay(myId: String) {
        val content = ComposeView(overlayContext).apply {
            id = View.generateViewId()
            // The composition is disposed when the root is removed from the window, and detach
            // also disposes it explicitly.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        }
        val root = OverlayRoot(overlayContext)
        // The owners are set on the root so the ComposeView inside it finds them by walking up the
        // view tree.
        root.setViewTreeLifecycleOwner(this)
        root.setViewTreeSavedStateRegistryOwner(this)
        root.setViewTreeViewModelStoreOwner(this)
        root.addView(
            content,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        root.setOnApplyWindowInsetsListener { view, insets ->
            // Track the keyboard height so the expanded chat can keep its composer above it.
            keyboardInsetPx = if (mode == WindowMode.EXPANDED && Build.VERSION.SDK_INT >= 30) {
                insets.getInsets(WindowInsets.Type.ime()).bottom
            } else {
                0
            }
            // Outside EXPANDED, an inset change can move the usable band, so placement is redone
            // after the current pass.
            if (mode != WindowMode.EXPANDED) mainHandler.post { reposition() }
            view.onApplyWindowInsets(insets)
        }
        // The window starts untouchable and fully transparent, so nothing shows or catches touches
        // until applyWindow and a successful placement reveal it.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            COLLAPSED_FLAGS or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT
        )
        // Top-left gravity makes x and y plain pixel offsets from the top-left corner of the
        // screen, which all placement code assumes.
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.setTitle(WINDOW_TITLE)
        // With adjust-resize the expanded window shrinks for the keyboard; it starts with the
        // keyboard hidden.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        params.alpha = 0f
        // Parks the window at the right edge of the usable area until its real size is known.
        params.x = usableSize().width
        params.y = 0
        windowParams = params
        content.setContent {
            OverlayContent(myId)
        }
        // When the collapsed bubble changes size (new text, badge or first measure), it is
        // re-placed, except mid-drag or mid-snap. In EXPANDED, a size change means the full-screen
        // layout happened, so the reveal can proceed.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if ((mode == WindowMode.COLLAPSED || mode == WindowMode.HIDDEN) && !dragging) {
                val animating = snapAnimator?.isRunning == true
                val sizeChanged = right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop
                if (!animating && sizeChanged) mainHandler.post { reposition() }
            }
            if (mode == WindowMode.EXPANDED &&
                (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
            ) {
                revealExpanded()
            }
        }
        // On failure the composition is disposed and params are dropped before rethrowing, so
        // onState sees the failure and stops with no half-built window left behind.
        try {
            windows.addView(root, params)
            overlayRoot = root
            composeView = content
        } catch (e: RuntimeException) {
            content.disposeComposition()
            windowParams = null
            throw e
        }
    }

    // Makes the expanded window visible once a frame at its new size has been committed.
    private fun revealExpanded() {
        // Posted so it runs after the current layout pass. The window becomes visible only after a
        // frame at the new size has been committed, which avoids showing a stretched bubble-sized
        // frame. invalidate forces that frame to be drawn.
        mainHandler.post {
            val params = windowParams ?: return@post
            val root = overlayRoot ?: return@post
            if (destroying || mode != WindowMode.EXPANDED || params.alpha == 1f) return@post
            val needsDrawPass = root.width != expandedFrom.width || root.height != expandedFrom.height
            if (!needsDrawPass || revealPending) return@post
            revealPending = true
            root.viewTreeObserver.registerFrameCommitCallback {
                mainHandler.post { showExpanded("frame committed") }
            }
            root.invalidate()
        }
    }

    /**
     * Both the frame-commit path and the fallback end here. The alpha check makes whichever runs
     * second do nothing.
     */
    private fun showExpanded(reason: String) {
        revealPending = false
        val params = windowParams ?: return
        if (destroying || mode != WindowMode.EXPANDED || params.alpha == 1f) return
        params.alpha = 1f
        updateWindow()
        transitionLog("revealed", "expanded ($reason)")
    }

    @Composable
    private fun OverlayContent(myId: String) {
        // SideEffect runs after every committed composition while expanded or in the selector,
        // giving revealExpanded another chance once the content has drawn.
        if (snap.expanded || snap.selectorOpen) SideEffect { revealExpanded() }
        MessagingAppTheme {
            if (snap.selectorOpen) {
                // One repository per owner id, kept across recompositions.
                val repository = remember(myId) { ChatRepository.get(this, myId) }
                val rows = snap.conversations.map { item ->
                    key(item.id) {
                        // Remembered per row id inside key(), so each row keeps its own
                        // latest-message flow when the list is reordered.
                        val latestFlow = remember(item.id) { repository.latestMessage(item.id, item.isGroup) }
                        val latest by latestFlow.collectAsState(initial = null)
                        FloatingSelectorRow(
                            target(item),
                            latest.selectorPreview(snap.previews[item.id], item.isGroup, myId),
                            snap.unreadFor(item.id)
                        )
                    }
                }
                FloatingConversationSelector(
                    rows,
                    snap.selectedId,
                    { id -> FloatingChats.act(myId) { it.choose(id) } },
                    { id -> removeLater(myId, id) },
                    { FloatingChats.act(myId) { it.minimise() } },
                )
                // The selector replaces the chat entirely while it is open.
                return@MessagingAppTheme
            }
            // With no selected conversation nothing is drawn, and the collapsed window measures to
            // zero size, so placeCollapsed keeps it hidden.
            val selected = snap.selected ?: return@MessagingAppTheme
            key(selected.id) {
                // key() and remember on the selected id mean switching conversations builds or
                // reuses that conversation's session and resets all per-chat remembered state.
                val session = remember(selected.id) { session(selected, myId) }
                val messages by session.model.messages.collectAsState()
                val loaded by session.model.loaded.collectAsState()
                val location = if (selected.isGroup) null else mapModel.familyLocations[selected.id]
                // Starts false for each selected conversation and turns true on the first
                // composition while expanded. Because it is remembered, it stays true after
                // collapsing, until a different conversation is selected.
                var systemChatShouldWakeServer by remember { mutableStateOf(false) }
                if (snap.expanded) LaunchedEffect(Unit) {
                    systemChatShouldWakeServer = true
                }
                SystemFloatingChat(
                    target(selected),
                    myId,
                    messages,
                    snap.expanded,
                    dragging,
                    loaded,
                    if (snap.expanded) 0 else snap.unreadFor(selected.id),
                    snap.previews[selected.id],
                    snap.otherCount,
                    snap.unread.filterKeys { it != selected.id }.values.sum(),
                    systemChatStatusText(selected.isGroup, location),
                    systemChatShouldWakeServer,
                    location,
                    mapModel.refreshStatus,
                    { FloatingChats.act(myId) { it.expand() } },
                    { FloatingChats.act(myId) { it.minimise() } },
                    { removeLater(myId, selected.id) },
                    { FloatingChats.act(myId) { it.openSelector() } },
                    { text -> ChatRepository.get(this, myId).send(
                        text,
                        selected.id,
                        selected.isGroup,
                        SocketManager.getSocket()
                    ) },
                    { type ->
                        val text = if (type == "pickup_request") floatingPickUpText
                            else floatingCheckInText(getSystemService(BatteryManager::class.java).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                        ChatRepository.get(this, myId).send(text, selected.id, selected.isGroup, SocketManager.getSocket())
                    },
                    { CallController.startOutgoing(this, selected.id, selected.name, false, selected.isGroup) },
                    with(LocalDensity.current) { keyboardInsetPx.toDp() },
                )
            }
        }
    }

    /**
     * For one-to-one chats, a live location entry overrides the name when it is non-blank and
     * overrides the avatar when present. Groups always use their stored name and avatar.
     */
    private fun target(conversation: FloatingConversation): FloatingChatTarget {
        val location = if (conversation.isGroup) null else mapModel.familyLocations[conversation.id]
        return FloatingChatTarget(
            conversation.id,
            location?.username?.takeIf { it.isNotBlank() } ?: conversation.name,
            location?.profile_picture_url ?: conversation.avatarUrl,
            conversation.isGroup,
            conversation.isFamily
        )
    }
    private fun stop(reason: String) { transitionLog("stop", reason); stopSelf() }
    /**
     * Posted so the removal runs after the current click and composition have finished. It is
     * skipped once teardown has started.
     */
    private fun removeLater(myId: String, id: String) { mainHandler.post { if (!destroying) FloatingChats.act(myId) { it.remove(id) } } }

    /**
     * Chooses the window mode from the state and reconfigures the window only when the mode
     * changes. Priority order: app in foreground gives HIDDEN, then expanded or selector gives
     * EXPANDED, else COLLAPSED.
     */
    internal fun applyWindow() {
        if (destroying) return
        val params = windowParams ?: return
        val wanted = when {
            hiddenForApp -> WindowMode.HIDDEN
            snap.expanded || snap.selectorOpen -> WindowMode.EXPANDED
            else -> WindowMode.COLLAPSED
        }
        val previous = mode
        if (wanted == previous) return
        mode = wanted
        // Any mode change ends a snap animation and a drag in progress, so neither keeps moving
        // the window under its new layout.
        snapAnimator?.cancel()
        userDragging = false
        dragging = false
        if (wanted == WindowMode.EXPANDED) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.x = 0
            params.y = 0
            // With no flags the window is focusable and touch-modal, so it can take keyboard input
            // and the back key.
            params.flags = EXPANDED_FLAGS
            // Stay invisible until a frame at the expanded size has been drawn.
            params.alpha = 0f
            // Records the bubble-sized root so revealExpanded can tell when the full-screen layout
            // has replaced it.
            expandedFrom = Size(overlayRoot?.width ?: 0, overlayRoot?.height ?: 0)
            revealPending = false
            mainHandler.removeCallbacks(revealFallback)
            // Reset on each expansion, so a fallback left over from an earlier expansion cannot
            // fire early.
            mainHandler.postDelayed(revealFallback, REVEAL_FALLBACK_MS)
            composeView?.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            // Hide the keyboard while the expanded window still has its token.
            if (previous == WindowMode.EXPANDED) {
                overlayRoot?.let { root ->
                    getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(root.windowToken, 0)
                }
            }
            keyboardInsetPx = 0
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // HIDDEN adds not-touchable, so an invisible bubble never swallows taps meant for the
            // app.
            params.flags = COLLAPSED_FLAGS or if (wanted == WindowMode.HIDDEN) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0
            composeView?.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            placeCollapsed()
            // Visible only for COLLAPSED with a measured root that is not coming back from
            // EXPANDED. After expanding, the root still has full-screen size, so the layout
            // listener's reposition reveals the bubble once it has shrunk.
            params.alpha = if (wanted != WindowMode.HIDDEN && overlayRoot?.height != 0 && previous != WindowMode.EXPANDED) 1f else 0f
        }
        updateWindow()
        transitionLog("mode", wanted.name)
        // Focus lets the chat receive keys, and requesting insets re-runs the listener so
        // keyboardInsetPx is set for EXPANDED.
        if (wanted == WindowMode.EXPANDED) overlayRoot?.run { requestFocus(); requestApplyInsets() }
    }

    /**
     * Re-places the collapsed or hidden window and updates its alpha to match the mode. It does
     * nothing while expanded, dragging or snapping, or before the root is measured.
     */
    internal fun reposition() {
        val params = windowParams ?: return
        if ((mode != WindowMode.COLLAPSED && mode != WindowMode.HIDDEN) || dragging || snapAnimator?.isRunning == true) return
        if (!placeCollapsed()) return
        params.alpha = if (mode == WindowMode.HIDDEN) 0f else 1f
        updateWindow()
        transitionLog("placed", "x=${params.x} y=${params.y} alpha=${params.alpha}")
    }
    /**
     * Example: 12 dp at density 2.75 is 33 px.
     */
    private fun px(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

    /**
     * Returns false while the root is unmeasured, so callers leave the window where it is and keep
     * it invisible.
     */
    private fun placeCollapsed(): Boolean {
        val params = windowParams ?: return false
        val root = overlayRoot ?: return false
        if (root.width == 0 || root.height == 0) return false
        val usable = usableSize()
        val pillVerticalPadding = px(PILL_PADDING_V_DP).toFloat()
        // Height of the visible capsule inside the window's vertical padding.
        val pillHeight = (root.height - 2 * pillVerticalPadding).coerceAtLeast(0f)
        val topFingerSpace = 0f
        // Example: usable height 2000, root height 120 and 12 dp padding at density 2.0 (24 px)
        // give a pill height of 72 and bottomFingerSpace = 2000 - 72 - 24 = 1904.
        val bottomFingerSpace = usable.height.toFloat() - pillHeight - pillVerticalPadding
        val topPx = BubbleGeometry.capsuleTop(
            placement,
            topFingerSpace,
            usable.height.toFloat(),
            pillHeight,
            pillVerticalPadding,
            bottomFingerSpace
        )
        // Example: usable width 1080 and root width 200 put a right-side bubble at x = 880; a
        // left-side one sits at 0.
        params.x = if (placement.rightSide) (usable.width - root.width).coerceAtLeast(0) else 0
        // The window's top edge sits one padding above the capsule.
        params.y = (topPx - pillVerticalPadding).roundToInt().coerceIn(0, (usable.height - root.height).coerceAtLeast(0))
        transitionLog(
            "system-geometry",
            "band=${usable.width}x${usable.height} capsuleTop=${topPx.roundToInt()} " +
                "capsuleH=${pillHeight.roundToInt()}"
        )
        return true
    }

    // Saves the placement after a drag and animates the bubble to the chosen edge.
    private fun startSnap() {
        // Turns the dropped position into a placement from the capsule's top (window y plus
        // padding) and the horizontal centre, then saves it. The position observer in onCreate
        // sees an equal fraction and adopts it unchanged.
        val params = windowParams ?: return
        val root = overlayRoot ?: return
        val usable = usableSize()
        val pillVerticalPadding = px(PILL_PADDING_V_DP).toFloat()
        val verticalPadding = pillVerticalPadding
        val pillHeight = (root.height - 2 * verticalPadding).coerceAtLeast(0f)
        val edgeFingerSpace = 0f
        placement = BubbleGeometry.placementFor(
            params.y + verticalPadding,
            params.x + root.width / 2f,
            edgeFingerSpace,
            usable.height.toFloat(),
            usable.width.toFloat(),
            pillHeight
        )
        FloatingBubblePosition.save(this, placement)

        val targetX = if (placement.rightSide) (usable.width - root.width).coerceAtLeast(0) else 0
        snapAnimator?.cancel()
        // Only x is animated, over 260 ms with deceleration. y stays where the finger left it.
        val x = ValueAnimator.ofInt(params.x, targetX).apply {
            duration = 260
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener { value ->
                if (destroying || mode != WindowMode.COLLAPSED) {
                    cancel()
                    return@addUpdateListener
                }
                params.x = value.animatedValue as Int
                updateWindow()
            }
        }
        x.start()
        snapAnimator = x
        transitionLog("snap", "right=${placement.rightSide} fraction=${"%.3f".format(placement.fraction)}")
    }

    /**
     * On API 30+ the bounds minus system bars and cutout are computed ignoring visibility, so the
     * result does not jump when bars hide. Example: 1080x2400 with insets of 80 top and 130 bottom
     * gives 1080x2190. Older versions use the display metrics.
     */
    private fun usableSize(): Size {
        return if (Build.VERSION.SDK_INT >= 30) {
            val metrics = windows.maximumWindowMetrics
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            Size(
                metrics.bounds.width() - insets.left - insets.right,
                metrics.bounds.height() - insets.top - insets.bottom
            )
        } else {
            @Suppress("DEPRECATION")
            val metrics = DisplayMetrics().also { windows.defaultDisplay.getMetrics(it) }
            Size(metrics.widthPixels, metrics.heightPixels)
        }
    }

    /**
     * Every change to window params goes through here. If the window is gone, the service stops
     * instead of throwing.
     */
    private fun updateWindow() {
        if (destroying) return
        val root = overlayRoot ?: return
        val params = windowParams ?: return
        try { windows.updateViewLayout(root, params) } catch (e: RuntimeException) { Log.w("FloatingBubble", "Overlay window no longer available", e); stopSelf() }
    }

    private fun transitionLog(event: String, detail: String) {
        // Logs only when the tag is enabled at DEBUG level, and stamps each event with uptime
        // milliseconds so transitions can be ordered.
        if (Log.isLoggable(TRANSITION_TAG, Log.DEBUG)) Log.d(TRANSITION_TAG, "$event $detail t=${SystemClock.uptimeMillis()}")
    }

    /**
     * Rotation or a size change invalidates the current animation target. Placement is posted so
     * it runs with the new metrics.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        snapAnimator?.cancel()
        mainHandler.post { reposition(); updateWindow() }
    }

    private fun notification(): Notification {
        // The two pending intents use distinct request codes (0 and 1), so neither replaces the
        // other.
        val open = PendingIntent.getActivity(this, 0, Intent(this, com.melrelia.messagingapp.MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val close = PendingIntent.getService(this, 1, Intent(this, FloatingBubbleService::class.java).setAction(ACTION_CLOSE_ALL), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("FamSafe floating chats")
            .setContentText("${snap.conversations.size} floating chat${if (snap.conversations.size == 1) "" else "s"}")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close all", close)
            .build()
    }
    private fun updateNotification() = getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())

    /**
     * Order matters here. The flag and the removal of callbacks come first, so nothing queued runs
     * against the window. Then the listeners are removed, the window is detached, the sessions are
     * cleared, and only then does the lifecycle go down and the stores clear.
     */
    override fun onDestroy() {
        destroying = true
        running = false
        // This also drops revealFallback, pending removeLater posts and reposition posts.
        mainHandler.removeCallbacksAndMessages(null)
        snapAnimator?.cancel()
        dragging = false
        sessionPrefs.unregisterOnSharedPreferenceChangeListener(sessionListener)
        getSystemService(AppOpsManager::class.java).stopWatchingMode(overlayPermissionListener)
        val root = overlayRoot; val content = composeView
        // The window has to be removed on the main thread.
        root?.let { window ->
            getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(window.windowToken, 0)
            if (Looper.myLooper() == Looper.getMainLooper()) detach(window, content) else mainHandler.post { detach(window, content) }
        }
        overlayRoot = null; composeView = null; windowParams = null
        // Clears every conversation's ChatViewModel. The service's own store, which holds the map
        // model, is cleared after the lifecycle reaches DESTROYED.
        sessions.values.forEach { it.store.clear() }
        sessions.clear()
        userDragging = false
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewModelStore.clear()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Removes the root only if it is still attached, so a second detach or a window the system
     * already removed causes no error.
     */
    private fun detach(root: OverlayRoot, content: ComposeView?) {
        if (root.isAttachedToWindow) windows.removeView(root)
        content?.disposeComposition()
    }

    /**
     * Handles touches and keys for the whole overlay. Drag handling applies only in COLLAPSED
     * mode; in other modes, events go to the Compose content as usual.
     */
    private inner class OverlayRoot(context: Context) : FrameLayout(context) {
        /**
         * A move must go past this system touch slop before it counts as a drag, so plain taps
         * still reach the bubble's buttons.
         */
        private val slop = android.view.ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0
        private var tracking = false

        private val collapsed get() = mode == WindowMode.COLLAPSED

        /**
         * Lets children see the gesture until it moves past slop. From then on it intercepts, and
         * the rest of the gesture comes to onTouchEvent as a drag.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (!collapsed) return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> begin(ev)
                MotionEvent.ACTION_MOVE -> if (tracking && !dragging && hypot(ev.rawX - downX, ev.rawY - downY) > slop) {
                    dragging = true
                    userDragging = true
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> tracking = false
            }
            // Once a drag has begun, each later event keeps being intercepted.
            return dragging
        }

        /**
         * Called when no child handled the down or after interception. Returning true keeps the
         * rest of the gesture coming here.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            if (!collapsed) return super.onTouchEvent(ev)
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> begin(ev)
                MotionEvent.ACTION_MOVE -> {
                    // A move without a preceding down seen by this view is ignored.
                    if (!tracking) return false
                    if (!dragging && hypot(ev.rawX - downX, ev.rawY - downY) > slop) {
                        dragging = true
                        userDragging = true
                    }
                    if (dragging) moveTo(ev)
                }
                // A cancel is treated like a lift: the final position is applied, the drag flags
                // are cleared and the snap saves the placement.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        moveTo(ev)
                        dragging = false
                        userDragging = false
                        startSnap()
                    }
                    tracking = false
                }
            }
            return true
        }

        /**
         * Cancelling a snap in progress makes the drag start from where the bubble currently is,
         * not from the animation's target.
         */
        private fun begin(ev: MotionEvent) {
            val params = windowParams ?: return
            snapAnimator?.cancel()
            downX = ev.rawX
            downY = ev.rawY
            startX = params.x
            startY = params.y
            tracking = true
        }

        private fun moveTo(ev: MotionEvent) {
            val params = windowParams ?: return
            val usable = usableSize()
            // Example: start x 880, finger moved -300, usable width 1080 and root width 200 give
            // 580. Moving +400 is clamped to 880.
            params.x = (startX + (ev.rawX - downX)).roundToInt().coerceIn(0, (usable.width - width).coerceAtLeast(0))
            // Keep the whole window on-screen.
            params.y = (startY + (ev.rawY - downY)).roundToInt().coerceIn(0, (usable.height - height).coerceAtLeast(0))
            updateWindow()
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Back first hides the keyboard, then minimises the expanded chat.
            if (event.keyCode == KeyEvent.KEYCODE_BACK && mode == WindowMode.EXPANDED) {
                // Hiding the keyboard is tried first so one back press does not also close the
                // chat.
                val keyboardVisible = Build.VERSION.SDK_INT >= 30 &&
                    rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
                // Both the down and the up are consumed. Acting only on the up gives one action
                // per press.
                if (event.action == KeyEvent.ACTION_UP) {
                    if (keyboardVisible) {
                        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(windowToken, 0)
                    } else {
                        FloatingChats.act(ownerId) { it.minimise() }
                    }
                }
                return true
            }
            return super.dispatchKeyEvent(event)
        }
    }

    companion object {
        const val ACTION_ADD_BUBBLE = "com.melrelia.messagingapp.ADD_BUBBLE"
        const val ACTION_REMOVE_BUBBLE = "com.melrelia.messagingapp.REMOVE_BUBBLE"
        const val ACTION_CLOSE_ALL = "com.melrelia.messagingapp.CLOSE_ALL_BUBBLES"
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_USERNAME = "username"
        const val EXTRA_AVATAR = "avatarUrl"
        const val EXTRA_IS_GROUP = "isGroup"
        const val EXTRA_OPEN_CHAT = "openChat"
        const val EXTRA_FROM_INCOMING = "fromIncoming"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_PREVIEW_TEXT = "previewText"
        const val EXTRA_ALERT_KIND = "alertKind"
        const val EXTRA_SENDER_LABEL = "senderLabel"
        /**
         * Starts the service or sends it a start command without changing state, so it can read
         * the current snapshot and capture its owner.
         */
        const val ACTION_SYNC = "com.melrelia.messagingapp.SYNC_BUBBLES"
        private const val NOTIFICATION_ID = 4401
        private const val CHANNEL = "famsafe_floating_chats"
        const val TRANSITION_TAG = "FloatingBubbleTransition"
        private const val PILL_PADDING_V_DP = 12
        /**
         * Collapsed windows are not focusable, so the keyboard and back key stay with the app
         * behind. Not touch-modal, so touches outside the bubble pass through.
         */
        private const val COLLAPSED_FLAGS =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        private const val EXPANDED_FLAGS = 0
        private const val REVEAL_FALLBACK_MS = 500L
        const val WINDOW_TITLE = "FamSafeFloatingChat"
        /**
         * Tracks whether an instance is alive; it is set in onCreate and cleared in onDestroy.
         */
        @Volatile private var running = false
        /**
         * Mirrors the instance's drag flag, so static callers such as showIncomingMessageBubble
         * can pass it to incoming without a service reference.
         */
        @Volatile private var userDragging = false

        /**
         * When set, the map model is built with this service instead of its default. It is read
         * only when the map model is first created.
         */
        @Volatile internal var mapApiOverride: AuthApiService? = null

        // Outlives the service so fallback notifications can finish their lookups.
        private val fallbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Builds a conversation, filling blanks from the cached contacts (one-to-one only). Name
         * order: the given non-blank name, then the contact's username, then "Group" or "Chat".
         * Groups always count as family; a contact counts when its relation type is "family",
         * ignoring case.
         */
        internal fun conversationFor(context: Context, myId: String, id: String, name: String?, avatarUrl: String?, isGroup: Boolean): FloatingConversation {
            val contact = if (isGroup) null else ContactCache.load(context, myId).firstOrNull { it.id == id }
            return FloatingConversation(
                id,
                name?.takeIf { it.isNotBlank() } ?: contact?.username ?: if (isGroup) "Group" else "Chat",
                avatarUrl?.takeIf { it.isNotBlank() } ?: contact?.profile_picture_url,
                isGroup,
                isGroup || contact?.relation_type.equals("family", true)
            )
        }

        /**
         * Missing text becomes "New message" and a blank message id becomes null. A missing or
         * unknown alert kind makes valueOf throw, which runCatching turns into NORMAL.
         */
        private fun previewFrom(intent: Intent, target: String): BubbleMessagePreview = BubbleMessagePreview(
            target,
            intent.getStringExtra(EXTRA_PREVIEW_TEXT)?.takeIf { it.isNotBlank() } ?: "New message",
            intent.getStringExtra(EXTRA_MESSAGE_ID)?.takeIf { it.isNotBlank() },
            runCatching { BubbleAlertKind.valueOf(intent.getStringExtra(EXTRA_ALERT_KIND).orEmpty()) }.getOrDefault(BubbleAlertKind.NORMAL),
            intent.getStringExtra(EXTRA_SENDER_LABEL)
        )

        /**
         * Returns false without starting when the overlay permission, user id or token is missing.
         * Any RuntimeException thrown while starting is logged and also gives false.
         */
        fun ensureRunning(context: Context): Boolean {
            val app = context.applicationContext
            if (!Settings.canDrawOverlays(app) || SessionManager.getUserId(app).isNullOrBlank() || SessionManager.getToken(app).isNullOrBlank()) return false
            return try {
                ContextCompat.startForegroundService(
                    app,
                    Intent(app, FloatingBubbleService::class.java).setAction(ACTION_SYNC)
                )
                true
            } catch (e: RuntimeException) {
                Log.w("FloatingBubble", "Could not start the floating chat overlay", e)
                false
            }
        }

        fun popOut(context: Context, myId: String, id: String, name: String, avatarUrl: String?, isGroup: Boolean, isFamily: Boolean) {
            val app = context.applicationContext
            // Groups are always marked as family. The service is started only when
            // FloatingChats.update returns true.
            val conversation = FloatingConversation(id, name, avatarUrl, isGroup, isFamily || isGroup)
            if (FloatingChats.update(myId, SessionManager.getUserId(app)) { it.popOut(conversation) }) ensureRunning(app)
        }

        /**
         * Does nothing while no one is signed in. Otherwise it removes the conversation from the
         * signed-in owner's state.
         */
        fun dismissConversation(context: Context, userId: String) {
            val app = context.applicationContext
            val owner = SessionManager.getUserId(app) ?: return
            FloatingChats.act(owner) { it.remove(userId) }
        }

        private fun postFallbackNotification(
            appContext: Context,
            myId: String,
            senderId: String,
            resolvedName: String?,
            previewText: String?,
            messageId: String?
        ) {
            // With no preview text but a message id, the text is looked up on the IO scope and the
            // post happens there. Otherwise it posts at once, falling back to "New message".
            val immediate = previewText?.takeIf { it.isNotBlank() }
            if (immediate == null && !messageId.isNullOrBlank()) {
                // Look the message text up from local storage before posting.
                fallbackScope.launch {
                    val cached = ChatRepository.get(appContext, myId).latestPreviewText(messageId, senderId)
                    ChatBubbleNotifications.post(appContext, senderId, resolvedName, bubbleMessageText(cached ?: "New message"), messageId)
                }
                return
            }
            ChatBubbleNotifications.post(appContext, senderId, resolvedName, bubbleMessageText(immediate ?: "New message"), messageId)
        }

        /**
         * Entry point for incoming messages. It always records the message in the floating state,
         * and it posts a plain notification when the overlay cannot be shown.
         */
        fun showIncomingMessageBubble(
            context: Context,
            chatId: String,
            senderName: String? = null,
            avatarUrl: String? = null,
            plainTextMessage: String? = null,
            messageId: String? = null,
            isGroup: Boolean = false,
            alertKind: BubbleAlertKind = BubbleAlertKind.NORMAL,
            semanticSenderName: String? = null,
            chatName: String? = null
        ) {
            val app = context.applicationContext
            val senderId = chatId
            val previewText = plainTextMessage
            // Without a separate sender name, the given name labels the preview.
            val senderLabel = semanticSenderName ?: senderName
            val myId = SessionManager.getUserId(app) ?: return
            val token = SessionManager.getToken(app) ?: return
            // Blank ids and a user's own one-to-one messages are dropped. A group id may equal the
            // user's id and still pass.
            if (myId.isBlank() || token.isBlank() || senderId.isBlank() || (!isGroup && senderId == myId)) return
            // No bubble while the app is in the foreground on this very chat; the group id or user
            // id is compared depending on isGroup.
            if (ActiveChatTracker.isAppInForeground() && (
                    if (isGroup) ActiveChatTracker.currentChatGroupId == senderId else ActiveChatTracker.currentChatUserId == senderId
                )) return
            val conversation = conversationFor(app, myId, senderId, chatName ?: senderName, avatarUrl, isGroup)
            val preview = BubbleMessagePreview(
                senderId,
                previewText?.takeIf { it.isNotBlank() } ?: "New message",
                messageId?.takeIf { it.isNotBlank() },
                alertKind,
                senderLabel
            )
            FloatingChats.update(myId, SessionManager.getUserId(app)) { it.incoming(conversation, preview, userDragging) }
            // A name that is only the "Chat" or "Group" placeholder is passed to the notification
            // as null.
            val resolvedName = conversation.name.takeUnless { it == "Chat" || it == "Group" }
            // The fallback runs when overlays are not allowed or the service could not be started.
            // ensureRunning is skipped when the permission is already missing.
            if (!Settings.canDrawOverlays(app) || !ensureRunning(app)) postFallbackNotification(app, myId, senderId, resolvedName, previewText, messageId)
        }
    }
}
