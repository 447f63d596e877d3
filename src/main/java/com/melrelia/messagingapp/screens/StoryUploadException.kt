/*
 * Coroutine body that shows a long toast with the exception's message in the captured context.
 * create copies the captured context and exception into a new instance bound to the given
 * continuation. invoke runs that copy's body straight away, so the toast shows without suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class StoryUploadException (
    private val uiContext: Context,
    private val e: Exception,
    completion: Continuation<Any?>?
): SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A null localized message is concatenated as the text "null", giving "Error: null".
        Toast.makeText(this.uiContext, "Error: " + this.e.localizedMessage, Toast.LENGTH_LONG).show()
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return StoryUploadException(this.uiContext, this.e, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(scope, continuation) as StoryUploadException).invokeSuspend(Result.success(Unit))
    }
}
