package com.melrelia.messagingapp

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * A compose rule under which the app's windows get their own recomposer, as on a phone, so their
 * coroutines run on the main thread; the rule's test recomposer would resume them on whatever thread
 * completed them (OkHttp's, or one holding an app lock). The rule still finds and touches their
 * nodes. That recomposer draws frames as the main looper's clock moves, so waits idle it a frame.
 */
fun mainThreadComposeRule(): ComposeTestRule = MainThreadComposeRule(createEmptyComposeRule())

@OptIn(InternalComposeUiApi::class)
private class MainThreadComposeRule(private val rule: ComposeTestRule) : ComposeTestRule by rule {
    override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
        override fun evaluate() {
            rearmMainThread()
            WindowRecomposerPolicy.withFactory(WindowRecomposerFactory.LifecycleAware) { base.evaluate() }
        }
    }, description)
}

/**
 * Compose's main-thread dispatcher and its Choreographer are made once per JVM and outlive a test,
 * while Robolectric drops the main looper's queue between tests: a dispatch or frame still
 * scheduled when a test ended (the map animates) would then never run, and nothing in the next
 * test would recompose. A new test starts them unscheduled, as a new process would.
 */
fun rearmMainThread() {
    val context = androidx.compose.ui.platform.AndroidUiDispatcher.Main
    val dispatcher = context[kotlin.coroutines.ContinuationInterceptor] as androidx.compose.ui.platform.AndroidUiDispatcher
    org.robolectric.util.ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    org.robolectric.util.ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    org.robolectric.util.ReflectionHelpers.setField(dispatcher.choreographer, "mFrameScheduled", false)
}
