/*
 * Coroutine body run after a story upload reply, which updates shared UI state from the server's
 * returned story. It fills in the user fields and puts the story at the front of the story list.
 * It then clears the pending caption and shows a short confirmation toast. create and invoke copy
 * all captured state into a fresh instance and run its body at once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrelia.messagingapp.api.CreateStoryResponse
import com.melrelia.messagingapp.api.StoryDto
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

internal class StoryUploadSuccess(
    private val res: Response<CreateStoryResponse>,
    private val currentUserId: String,
    private val stories: SnapshotStateList<StoryDto>,
    private val uiContext: Context,
    private val currentUsername: MutableState<String>,
    private val currentUserProfilePic: MutableState<String?>,
    private val pendingStoryCaption: MutableState<String>,
    completion: Continuation<Any?>?
): SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Retrofit's body() is null for unsuccessful or empty replies, and in that case !! throws
        // a NullPointerException before any state changes.
        val item = this.res.body()!!
        // The user fields come from local state, not the server, so the name and picture match
        // what this client currently shows.
        val myStory = item.story.copy(
            user_id = this.currentUserId,
            username = this.currentUsername.value,
            profile_pic_url = this.currentUserProfilePic.value,
        )
        // Any earlier entry of this user is removed first, so the list keeps one story for the
        // current user, at index 0.
        this.stories.removeAll { it.user_id == this.currentUserId }
        this.stories.add(0, myStory)
        // The caption is reset only after the list update, so it is still set if the code above
        // throws.
        this.pendingStoryCaption.value = ""
        Toast.makeText(this.uiContext, "Status uploaded!", Toast.LENGTH_SHORT).show()
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return StoryUploadSuccess(this.res, this.currentUserId, this.stories, this.uiContext, this.currentUsername, this.currentUserProfilePic, this.pendingStoryCaption, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(scope, continuation) as StoryUploadSuccess).invokeSuspend(Result.success(Unit))
    }
}
