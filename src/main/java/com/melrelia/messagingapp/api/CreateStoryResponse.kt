/*
 * Reports whether creating a story succeeded and returns the resulting story.
 */
package com.melrelia.messagingapp.api

data class CreateStoryResponse(val success: Boolean, val story: StoryDto)
