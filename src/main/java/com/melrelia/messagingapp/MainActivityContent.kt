/*
 * Runs the app in one Compose NavHost with sign-in, shell, admin, profile and support routes, and
 * draws full-screen overlays for invitations, account restrictions and displaced sessions above
 * it. Launch and notification intents pass through route, which writes Compose state fields and
 * hands support and family taps to their navigation objects; the running composition reads those
 * fields, acts on them and clears them. AppContent keeps the token, user id and role as state
 * seeded from SessionManager. Its LaunchedEffects, keyed on token and id, rerun the socket, push,
 * encryption and status work whenever sign-in or sign-out changes that pair. ShellRoute picks the
 * persona from the role and shows the chosen tab.
 */
package com.melrelia.messagingapp

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.family.FamilyLocationNavigation
import com.melrelia.messagingapp.screens.AdminDashboardScreen
import com.melrelia.messagingapp.screens.AuthScreen
import com.melrelia.messagingapp.screens.InvitationAcceptanceDialog
import com.melrelia.messagingapp.screens.LocationMapScreen
import com.melrelia.messagingapp.screens.MainShellScreen
import com.melrelia.messagingapp.screens.ProfileScreen
import com.melrelia.messagingapp.screens.ShellDestination
import com.melrelia.messagingapp.screens.ShellPersona
import com.melrelia.messagingapp.screens.fetchCurrentUserProfile
import com.melrelia.messagingapp.screens.shellPersonaForRole
import com.melrelia.messagingapp.services.PushTokenRegistrar
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.session.AuthSessions
import com.melrelia.messagingapp.session.LoginHandoff
import com.melrelia.messagingapp.session.Supervision
import com.melrelia.messagingapp.sos.SosAudioPlayback
import com.melrelia.messagingapp.support.SupportHubScreen
import com.melrelia.messagingapp.support.SupportNavigation
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.BanManager
import com.melrelia.messagingapp.utils.InvitationLinks
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.SignedInAccount
import com.melrelia.messagingapp.viewmodels.ControlsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The shell's route. It is the start destination when a stored session exists, and sign-in
 * navigates to it after removing the auth entry.
 */
private const val MAIN_ROUTE = "main"

/**
 * The app's entry point: sign-in while signed out, the role-based shell while signed in, and the
 * support hub on top of it. A FragmentActivity so biometric approvals can be shown from it.
 */
class MainActivity : FragmentActivity() {
    // A shell tab asked for by a notification tap; the shell switches to it and clears it.
    private val requestedDestination = mutableStateOf<ShellDestination?>(null)
    // The chat or group a notification tap asked for; the Chats tab opens it and clears it.
    private val requestedChatId = mutableStateOf<String?>(null)
    /**
     * One notification can set both ids, and onChatOpened in ShellRoute clears them together once
     * the Chats tab has used them.
     */
    private val requestedGroupId = mutableStateOf<String?>(null)
    // The token of an invitation link the app was opened with, until its dialog closes.
    private val pendingInvitation = mutableStateOf<String?>(null)
    // Set when the server reports that another device or web page took over this login.
    private val sessionDisplaced = mutableStateOf(false)
    // The composition's controller, for navigation started outside it (onOpenFullSupport).
    private var navController: NavHostController? = null

    /**
     * route runs before setContent, so on a cold launch from a notification the requests are
     * already in state when ShellRoute's first LaunchedEffect reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its tab and screen, so only a fresh launch routes its intent.
        if (savedInstanceState == null) route(intent)
        setContent {
            MessagingAppTheme {
                AppContent()
            }
        }
    }

    // With CLEAR_TOP and SINGLE_TOP, notification taps arrive here while the activity is running.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates the activity's intent so later getIntent calls see this tap rather than the one
        // the activity was started with.
        setIntent(intent)
        // Only state is written here; the existing composition recomposes and consumes the new
        // requests, and no new screen is built.
        route(intent)
    }

    /**
     * The foreground flag is raised after super.onResume and lowered before super.onPause, so it
     * is true only between those two calls.
     */
    override fun onResume() { super.onResume(); ActiveChatTracker.setAppInForeground(true) }

    override fun onPause() { ActiveChatTracker.setAppInForeground(false); super.onPause() }

    /**
     * Reads the notification extras: a chat or group message opens Chats, a safe-zone alert the
     * map, and a family location request the account's own profile, whose Live Location tab picks
     * up the pending owner. Support taps are queued in SupportNavigation.
     */
    private fun route(intent: Intent) {
        // A link without an invitation token leaves any earlier pending token in place rather than
        // clearing it.
        InvitationLinks.tokenFromLink(intent.dataString)?.let { pendingInvitation.value = it }
        SupportNavigation.fromIntent(intent)
        FamilyLocationNavigation.fromIntent(intent)
        // Blank extras are skipped, so they cannot overwrite an id still waiting from an earlier
        // tap.
        intent.getStringExtra("navigate_to_chat")?.takeIf { it.isNotBlank() }?.let { requestedChatId.value = it }
        intent.getStringExtra("navigate_to_group")?.takeIf { it.isNotBlank() }?.let { requestedGroupId.value = it }
        // The first matching case wins: a chat or group id beats navigate_to_map, which beats
        // family_location_owner. For example, an intent with navigate_to_chat "42" and
        // navigate_to_map true opens Chats with chat 42. When none of them is present, the early
        // return leaves any earlier tab request untouched instead of writing null.
        requestedDestination.value = when {
            !intent.getStringExtra("navigate_to_chat").isNullOrBlank() ||
                !intent.getStringExtra("navigate_to_group").isNullOrBlank() -> ShellDestination.Chats
            intent.getBooleanExtra("navigate_to_map", false) -> ShellDestination.Radar
            // Any non-null owner, even a blank one, opens Settings, where ProfileScreen is shown.
            intent.getStringExtra("family_location_owner") != null -> ShellDestination.Settings
            else -> return
        }
    }

    /** Stops the location tracking service; a no-op when it is not running. */
    fun stopLocationService() {
        // The service is named by its class name string, so the explicit component works without a
        // reference to the service class.
        stopService(
            Intent().setComponent(
                ComponentName(this, "com.melrelia.messagingapp.services.LocationTrackingService")
            )
        )
    }

    /** Opens the support hub above the shell. */
    fun onOpenFullSupport() {
        // The field is null until AppContent's first SideEffect has run, and until then the call
        // does nothing. launchSingleTop keeps repeated taps from stacking several hubs.
        navController?.navigate("support") { launchSingleTop = true }
    }

    /** Opens a member's profile above the shell. */
    fun openMemberProfile(userId: String) {
        // userId is put into the route as given and read back as the userId argument of the
        // profile route.
        navController?.navigate("profile/$userId") { launchSingleTop = true }
    }

    @Composable
    private fun AppContent() {
        val navController = rememberNavController()
        // SideEffect runs after every successful composition, so the activity's field points at
        // the controller this composition uses.
        SideEffect { this.navController = navController }

        // Read once for this composition. Later sign-ins and sign-outs change the two states
        // below, not this value.
        val stored = remember { SessionManager.getSession(this) }
        val authToken = remember { mutableStateOf(stored?.token) }
        val currentUserId = remember { mutableStateOf(stored?.userId) }
        // Known from sign-in, or loaded from the profile once the shell opens.
        val userRole = rememberSaveable { mutableStateOf<String?>(null) }
        val authState = AuthSessions.state.collectAsState()
        val supportRequest = SupportNavigation.pending.collectAsState()
        // Built once and shared by every route below; the construction matches AuthApiService's
        // companion invoke.
        val apiService = remember {
            Retrofit.Builder()
                .baseUrl(AppConfig.BASE_URL)
                .client(AuthHttp.base)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApiService::class.java)
        }
        // Recomputed on each recomposition from the two states; the overlays below use it to
        // decide whether anyone is signed in.
        val account = SignedInAccount.of(authToken.value, currentUserId.value)
        // Read once: changing a NavHost's start destination would rebuild its graph.
        val startRoute = remember { if (account != null) MAIN_ROUTE else "auth" }
        // BanManager's confirmed restriction. It carries the account it applies to, which is
        // compared with the signed-in user below.
        val restriction = BanManager.confirmed.collectAsState()

        // Sign-out: a supervised account stays this device's owner, any other is forgotten; the
        // server session is revoked with the credentials read before they are erased.
        val onLogout: () -> Unit = {
            val credentials = SessionManager.credentials(this)
            val userId = credentials?.userId ?: currentUserId.value
            if (userId != null && Supervision.isSupervised(this, userId)) {
                // The user id falls back to the in-memory id when no credentials are stored, so a
                // supervised account is still recognised.
                SessionManager.endLogin(this, SessionManager.Retained.SIGNED_OUT_SUPERVISED)
            } else {
                // After either branch the in-memory token, id and role are nulled, which restarts
                // the LaunchedEffects keyed on them with no account. popUpTo(0) then empties the
                // back stack, so Back cannot reach a signed-in screen.
                SessionManager.clearSession(this)
            }
            AuthSessions.revoke(credentials)
            authToken.value = null
            currentUserId.value = null
            userRole.value = null
            sessionDisplaced.value = false
            SocketManager.disconnect()
            SosAudioPlayback.stop()
            stopLocationService()
            navController.navigate("auth") { popUpTo(0) }
        }

        // The Box stacks its children in order, so the overlays declared after the NavHost are
        // drawn on top of whatever route is showing.
        Box(Modifier.fillMaxSize()) {
            // startRoute is fixed for this composition, so later sign-in and sign-out move between
            // routes by navigate instead.
            NavHost(navController = navController, startDestination = startRoute) {
                composable("auth") {
                    AuthScreen(
                        onLoginSuccess = { token, userId, role, _ ->
                            // The full response carries the renewable-session fields when the
                            // server issued them.
                            val response = LoginHandoff.take()
                            if (response != null) {
                                // After saving, the values are read back from SessionManager so
                                // the state holds what was stored. The callback's token and id are
                                // the fallback when nothing can be read.
                                SessionManager.saveLogin(this@MainActivity, response)
                            } else {
                                // The navigate below pops up to and including "auth", which
                                // removes sign-in from the back stack, so Back from the shell
                                // cannot return to the login form.
                                SessionManager.saveSession(this@MainActivity, token, userId)
                            }
                            val session = SessionManager.getSession(this@MainActivity)
                            authToken.value = session?.token ?: token
                            currentUserId.value = session?.userId ?: userId
                            userRole.value = role
                            sessionDisplaced.value = false
                            navController.navigate(MAIN_ROUTE) { popUpTo("auth") { inclusive = true } }
                        }
                    )
                }
                // Each signed-in route rebuilds the account from the current state and passes it
                // to SignedInRoute, whose content lambda receives it as signedIn.
                composable(MAIN_ROUTE) {
                    SignedInRoute(SignedInAccount.of(authToken.value, currentUserId.value)) { signedIn ->
                        ShellRoute(signedIn, userRole, apiService, onLogout)
                    }
                }
                // Reached from the Settings tab's onAdmin in ShellRoute; the role is passed on as
                // it stands, possibly null.
                composable("admin") {
                    SignedInRoute(SignedInAccount.of(authToken.value, currentUserId.value)) { signedIn ->
                        AdminDashboardScreen(
                            token = signedIn.token,
                            onNavigateBack = { navController.popBackStack() },
                            userRole = userRole.value,
                            service = apiService,
                        )
                    }
                }
                // The profile counts as editable and owned only when it is the signed-in user's
                // own. Profile/abc viewed by user abc gives both true; viewed by anyone else it
                // gives both false.
                composable("profile/{userId}") { entry ->
                    val memberId = entry.arguments?.getString("userId").orEmpty()
                    SignedInRoute(SignedInAccount.of(authToken.value, currentUserId.value)) { signedIn ->
                        ProfileScreen(
                            token = signedIn.token,
                            userId = memberId,
                            onBack = { navController.popBackStack() },
                            isEditable = memberId == signedIn.userId,
                            isOwner = memberId == signedIn.userId,
                            onOpenSupport = { navController.navigate("support") { launchSingleTop = true } },
                            service = apiService,
                        )
                    }
                }
                // Reached from onOpenFullSupport and the profile route's onOpenSupport, both with
                // launchSingleTop, and from navigateToSupport.
                composable("support") {
                    SignedInRoute(SignedInAccount.of(authToken.value, currentUserId.value)) { signedIn ->
                        SupportHubScreen(
                            signedIn.userId,
                            onBack = { navController.popBackStack() },
                        )
                    }
                }
            }

            // An invitation link waits for a signed-in account, then asks to accept it.
            val invitation = pendingInvitation.value
            // A token from a link opened while signed out stays in pendingInvitation until sign-in
            // makes account non-null. Closing the dialog clears it.
            if (invitation != null && account != null) {
                InvitationAcceptanceDialog(
                    authToken = account.token,
                    pendingToken = invitation,
                    onClosed = { pendingInvitation.value = null },
                )
            }

            val restricted = restriction.value
            // The ids are compared ignoring case, and a restriction for another account is not
            // shown. When both overlays apply, the restriction screen is chosen over the
            // displaced-session screen.
            if (restricted != null && account != null &&
                restricted.account.equals(account.userId, ignoreCase = true)
            ) {
                AccountRestrictedScreen(restricted.restriction, onLogout)
            } else if (sessionDisplaced.value && account != null) {
                // Both buttons clear the flag, which removes this overlay on the next
                // recomposition; neither one calls onLogout.
                SessionDisplacedScreen(
                    onReclaim = {
                        SocketManager.reclaimSession()
                        sessionDisplaced.value = false
                    },
                    onReturnToLogin = {
                        sessionDisplaced.value = false
                        // The account stays this device's owner; the reauth check below then
                        // clears the in-memory session and opens sign-in.
                        SessionManager.endLogin(this@MainActivity, SessionManager.Retained.REAUTH_REQUIRED)
                    },
                )
            }
        }

        // Keyed on Unit, so the callback is installed once per composition and removed only when
        // the composition leaves.
        DisposableEffect(Unit) {
            // The socket reports on its own thread; the flag is set on the main thread.
            val onDisplaced: () -> Unit = { runOnUiThread { sessionDisplaced.value = true } }
            SocketManager.onSessionDisplaced = onDisplaced
            // Only this activity's own callback is removed, not one a newer instance installed.
            onDispose {
                if (SocketManager.onSessionDisplaced === onDisplaced) SocketManager.onSessionDisplaced = null
            }
        }
        // Runs on every change of the token or id and returns at once when there is no account. A
        // key change cancels the previous run before the new one starts.
        LaunchedEffect(authToken.value, currentUserId.value) {
            val signedIn = SignedInAccount.of(authToken.value, currentUserId.value) ?: return@LaunchedEffect
            SocketManager.connect(signedIn.token, signedIn.userId, this@MainActivity)
            PushTokenRegistrar.registerCurrent(this@MainActivity)
            initializeChatEncryption(this@MainActivity, currentUserId, authToken)
        }
        // A separate effect with the same keys, so polling is cancelled and restarted on sign-in
        // and sign-out apart from the connection setup above.
        LaunchedEffect(authToken.value, currentUserId.value) {
            pollAccountStatus(authToken, currentUserId, apiService, this@MainActivity)
        }
        // Reruns on each new AuthSessions state, with the token and id holders and the controller
        // passed in.
        LaunchedEffect(authState.value) {
            checkAccountReauth(this@MainActivity, authState, authToken, currentUserId, navController)
        }
        // Keyed on the pending request and the account, so a support request that arrives while
        // signed out is looked at again once sign-in changes the token or id.
        LaunchedEffect(supportRequest.value, authToken.value, currentUserId.value) {
            navigateToSupport(navController, supportRequest, authToken, currentUserId)
        }
        // A tab request leaves the support hub so the shell underneath is shown.
        val requested = requestedDestination.value
        LaunchedEffect(requested) {
            // Only the support hub is popped; any other route stays, and ShellRoute applies the
            // tab itself.
            if (requested != null && navController.currentDestination?.route == "support") {
                navController.popBackStack()
            }
        }
    }

    /**
     * ShellRoute renders the signed-in shell for one account. It keeps the selected tab and child
     * in saved state, fills in role, name and email from the profile when they are missing, and
     * draws the Settings and Radar tab content inside MainShellScreen.
     */
    @Composable
    private fun ShellRoute(
        account: SignedInAccount,
        userRole: MutableState<String?>,
        apiService: AuthApiService,
        onLogout: () -> Unit,
    ) {
        // Radar is the first tab, and rememberSaveable keeps the choice across recreation.
        var destination by rememberSaveable { mutableStateOf(ShellDestination.Radar) }
        var childId by rememberSaveable { mutableStateOf<String?>(null) }
        val displayName = remember { mutableStateOf(SessionManager.displayName(this).orEmpty()) }
        // While the email is empty, the profile load below always runs.
        val userEmail = rememberSaveable { mutableStateOf("") }

        val requested = requestedDestination.value
        // Copies a notification's tab request into the local tab and clears it, so each request is
        // applied once.
        LaunchedEffect(requested) {
            if (requested != null) {
                destination = requested
                requestedDestination.value = null
            }
        }

        // After a restart the role is not known until the profile loads; a failed load keeps the
        // child layout.
        LaunchedEffect(account.userId) {
            // The load is skipped only when role, name and email are all known. For example, after
            // sign-in the role is set but the email is still empty, so the profile is fetched once
            // for it.
            if (userRole.value != null && displayName.value.isNotBlank() && userEmail.value.isNotBlank()) return@LaunchedEffect
            val response = runCatching {
                withContext(Dispatchers.IO) {
                    // The helper gets the bare token, with the Bearer scheme and surrounding
                    // spaces stripped first.
                    fetchCurrentUserProfile(apiService, account.token.removePrefix("Bearer ").trim(), account.userId)
                }
            }.onFailure { Log.w("MainActivity", "Profile for the shell unavailable") }.getOrNull()
            // A failed call, an error status or an empty body leaves everything as it is; with no
            // role, the shell stays in the Child persona.
            val profile = response?.takeIf { it.isSuccessful }?.body() ?: return@LaunchedEffect
            // The role and name are filled only when missing, so values known from sign-in win;
            // the email is always replaced.
            if (userRole.value == null) userRole.value = profile.role
            if (displayName.value.isBlank()) displayName.value = profile.username
            userEmail.value = profile.email
        }

        // The key contains the user id, so another account signed in on the same activity gets its
        // own ControlsViewModel instead of one built with the old token.
        val controls: ControlsViewModel = viewModel(
            key = "controls:${account.userId}",
            factory = ControlsViewModel.Factory(apiService, account.token),
        )
        val role = userRole.value
        // Without a known role, the Child persona is used.
        val persona = role?.let { shellPersonaForRole(it) } ?: ShellPersona.Child

        // Initials are the first two characters of the display name, so an empty name gives no
        // initials. Only the Parent persona gets the full-controls subtitle.
        MainShellScreen(
            persona = persona,
            initials = displayName.value.take(2),
            subtitle = if (persona == ShellPersona.Parent) "Parent View • Full Controls" else "Child Mode",
            selectedDestination = destination,
            onDestinationSelected = { destination = it },
            onProfileClick = { destination = ShellDestination.Settings },
            roleName = role,
            childId = childId,
            onChildSelected = { childId = it },
            viewModel = controls,
            openChatId = requestedChatId.value,
            openGroupId = requestedGroupId.value,
            onChatOpened = {
                requestedChatId.value = null
                requestedGroupId.value = null
            },
        ) { padding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
            ) {
                // This content lambda draws only the Settings and Radar tabs; for any other
                // destination it stays empty.
                if (destination == ShellDestination.Settings) {
                    // isAdmin compares the role lowercased, so "SuperAdmin" matches "superadmin",
                    // while a null role never matches. onAdmin goes through the activity's
                    // navController field.
                    ProfileScreen(
                        token = account.token,
                        userId = account.userId,
                        familyId = "",
                        userEmail = userEmail.value,
                        isTopLevel = true,
                        isAdmin = role?.lowercase() in setOf("admin", "superadmin", "super_admin"),
                        onAdmin = { navController?.navigate("admin") { launchSingleTop = true } },
                        onSignOut = onLogout,
                        onBack = { destination = ShellDestination.Radar },
                    )
                }
                // The map receives the live role, so it recomposes when the profile load fills the
                // role in.
                if (destination == ShellDestination.Radar) {
                    LocationMapScreen(
                        token = account.token,
                        userId = account.userId,
                        userRole = userRole.value,
                        apiService = apiService,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen notice shown over every route when the socket reports that the session moved
 * elsewhere. Its two buttons hand control back to AppContent's callbacks.
 */
@Composable
private fun SessionDisplacedScreen(onReclaim: () -> Unit, onReturnToLogin: () -> Unit) {
    // A Surface, so touches do not reach the screen underneath.
    Surface(modifier = Modifier.fillMaxSize(), color = alabaster) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Signed in on another device",
                style = MaterialTheme.typography.titleLarge,
                color = obsidian,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "This account is now active somewhere else, so this device stopped receiving messages.",
                style = MaterialTheme.typography.bodyMedium,
                color = slate,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onReclaim,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = cobalt),
                content = `ComposableSingletons$MainActivityKt`.logBackInButtonLabel,
            )
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onReturnToLogin,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = obsidian),
                content = `ComposableSingletons$MainActivityKt`.returnToLoginButtonLabel,
            )
        }
    }
}

/**
 * Notice for a confirmed ban or suspension of the signed-in account. Only BANNED gets the ban
 * wording; any other restriction value gets the suspension wording.
 */
@Composable
private fun AccountRestrictedScreen(restriction: BanManager.Restriction, onLogout: () -> Unit) {
    // A Surface, so touches do not reach the screen underneath.
    Surface(modifier = Modifier.fillMaxSize(), color = alabaster) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (restriction == BanManager.Restriction.BANNED) "Account banned" else "Account suspended",
                style = MaterialTheme.typography.titleLarge,
                color = obsidian,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (restriction == BanManager.Restriction.BANNED) {
                    "This account has been banned and can no longer be used."
                } else {
                    "This account is suspended for now. Contact support if you think this is a mistake."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = slate,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // Sign out runs the full onLogout, which nulls the in-memory account, so the overlay's
            // condition fails and the sign-in route shows.
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = obsidian),
            ) {
                Text("Sign out")
            }
        }
    }
}
