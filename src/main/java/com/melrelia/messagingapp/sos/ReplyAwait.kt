package com.melrelia.messagingapp.sos

import kotlinx.coroutines.CompletableDeferred

/** Waits for the socket's reply to an SOS request. */
internal suspend fun awaitSosReply(reply: CompletableDeferred<SosEventDto>): SosEventDto = reply.await()
