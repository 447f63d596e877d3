/*
 * Coroutine body that reports a failed story upload by showing a long toast with the HTTP status
 * code of the response. create rebuilds the instance from the captured context and response with a
 * new continuation. invoke runs that copy's body directly and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import com.melrelia.messagingapp.api.CreateStoryResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

internal class StoryUploadServerError (
    private val uiContext: Context,
    private val res: Response<CreateStoryResponse>,
    completion: Continuation<Any?>?
): SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // code() is the HTTP status, so a 500 reply reads "Failed to upload: Server error 500".
        Toast.makeText(this.uiContext, "Failed to upload: Server error " + this.res.code(), Toast.LENGTH_LONG).show()
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return StoryUploadServerError(this.uiContext, this.res, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(scope, continuation) as StoryUploadServerError).invokeSuspend(Result.success(Unit))
    }
}
