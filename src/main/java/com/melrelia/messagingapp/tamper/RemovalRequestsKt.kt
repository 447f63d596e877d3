/*
 * Turns a removal request's state into the status line shown to the child, naming the deciding
 * guardian when known and otherwise saying "A guardian"; the file annotation fixes the class name
 * Java callers see.
 */
@file:JvmName("RemovalRequestsKt")

package com.melrelia.messagingapp.tamper

/** Status headline for the child's current removal request. */
fun removalStatusText(request: RemovalRequest?): String = when (request?.state) {
    // A missing request lands here because request?.state is then null, while any state not listed
    // below gets the generic unavailable text.
    null -> "No request is waiting."
    "pending" -> "Waiting for a parent or guardian to answer."
    "approved" -> "${request.decided_by_name ?: "A guardian"} approved. You can now turn off FamSafe's uninstall protection on this phone."
    "declined" -> "${request.decided_by_name ?: "A guardian"} declined this request. Protection stays on."
    "expired" -> if (request.reason == "approver_unavailable") "That approval is no longer valid. Ask again." else if (request.decided_at != null) "The approval was not used in time. Ask again." else "Nobody answered in time. You can ask again."
    "cancelled" -> "You cancelled this request."
    "consumed" -> "This approval has been used."
    "superseded" -> "The protection settings changed, so this request no longer applies."
    else -> "Request status unavailable."
}
