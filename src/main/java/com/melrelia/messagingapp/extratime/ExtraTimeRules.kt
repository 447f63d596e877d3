/*
 * Turns backend extra-time data into local decisions and child-facing text, with no state of its
 * own. install converts an active grant into an ActiveGrant whose deadline is anchored to the
 * caller's trusted clock. subjectFor maps a block reason to a RequestSubject, and childMessage
 * picks one status sentence from a request and its installed grant. approvalSentence and
 * remainsSentence render text by grant kind, which includes the kinds subjectFor produces.
 */
package com.melrelia.messagingapp.extratime

import kotlin.math.min

/**
 * Pure decisions for extra time: which subject a block belongs to, what an
 * install should honour, and the one child-facing sentence for every state.
 */
object ExtraTimeRules {

    /** The grant to install and enforce for a backend "active" grant, or null when none applies. */
    fun install(
        dto: ExtraTimeGrantDto,
        serverTime: Long,
        trustedNow: Long,
        existing: ActiveGrant?,
        boot: Int,
    ): ActiveGrant? {
        // A revoked or non-active grant never installs, whatever its times say.
        if (dto.revoked_at != null || dto.state != "active") return null
        // Remaining lifetime is measured on the server's own clock, so device clock skew does not
        // enter it; e.g. ends_at 1,000,000 and serverTime 700,000 give a ttl of 300,000 ms.
        val ttl = dto.ends_at - serverTime
        if (ttl <= 0) return null
        // The remaining lifetime is capped by the granted minutes and added to the trusted clock:
        // 10 minutes is 600,000 ms, min(300,000, 600,000) is 300,000, and with trustedNow 5,000
        // the deadline is 305,000.
        var deadline = trustedNow + min(ttl, dto.minutes * 60_000L)
        // Within the same boot, an already installed deadline is never extended.
        if (existing != null && existing.boot == boot) {
            // E.g. an existing deadline of 200,000 beats a new 305,000. A grant from another boot
            // is not compared, so the new deadline replaces it.
            deadline = min(existing.deadline, deadline)
        }
        // Target fields pass through as null when the grant has no target, except the label, which
        // becomes an empty string.
        return ActiveGrant(
            dto.id,
            dto.scope,
            dto.target?.pkg,
            dto.target?.category_id,
            dto.target?.label ?: "",
            deadline,
            boot,
            dto.target?.domain,
        )
    }

    /**
     * The subject a block screen belongs to, or null when the reason has none.
     */
    fun subjectFor(
        reason: String?,
        packageName: String?,
        appLabel: String,
        categoryId: String?,
        categoryName: String?,
        routineTargetIsCategory: Boolean,
        routineCategoryId: String?,
        routineLabel: String?,
    ): RequestSubject? {
        // Lock reasons need no package or category. "bedtime" shares the "routine_lock" kind but
        // keeps "bedtime" as its blocking reason.
        return when (reason) {
            null -> null
            "manual_lock" -> RequestSubject(
                "manual_lock", label = "Phone lock set by your guardian",
                blockingReasons = listOf("manual_lock"),
            )
            "routine_lock" -> RequestSubject(
                "routine_lock", label = (routineLabel ?: "Routine lock"),
                blockingReasons = listOf("routine_lock"),
            )
            "bedtime" -> RequestSubject(
                "routine_lock", label = "Bedtime",
                blockingReasons = listOf("bedtime"),
            )
            "device_limit" -> RequestSubject(
                "device_limit", label = "Phone time",
                blockingReasons = listOf("device_limit"),
            )
            "individual" -> packageName?.let {
                // Without a package there is no subject for this reason.
                RequestSubject(GrantScopes.APP, packageName = it, label = appLabel,
                               blockingReasons = listOf("individual"))
            }
            "category" -> categoryId?.let {
                // The category name is preferred for the label, falling back to the app label.
                RequestSubject(GrantScopes.CATEGORY, categoryId = it,
                               label = categoryName ?: appLabel,
                               blockingReasons = listOf("category"))
            }
            // The routine's own category target wins over the blocked package.
            "routine_allowance", "routine_window", "routine_block" -> when {
                // E.g. "routine_window" with a category target "c1" yields a routine subject for
                // c1 even when a package is known; blockingReasons keeps the actual reason string.
                routineTargetIsCategory && routineCategoryId != null ->
                    RequestSubject(GrantScopes.ROUTINE, categoryId = routineCategoryId,
                                   label = routineLabel ?: appLabel, blockingReasons = listOf(reason))
                packageName != null ->
                    RequestSubject(GrantScopes.ROUTINE, packageName = packageName,
                                   label = appLabel, blockingReasons = listOf(reason))
                else -> null
            }
            "time_limit" -> packageName?.let {
                // Daily app limits use the "app_limit" kind, which approvalSentence and
                // remainsSentence handle.
                RequestSubject("app_limit", packageName = it,
                               label = appLabel, blockingReasons = listOf("time_limit"))
            }
            else -> null
        }
    }

    /**
     * The one sentence the child sees, for every state the request can be in.
     * Null when there is no request or its state is unknown.
     */
    fun childMessage(request: ExtraTimeRequestDto?, grant: ActiveGrant?, now: Long): String? {
        request ?: return null
        // Branch order matters: a live local grant is checked before the server's revoked or
        // active states, and a bare "approved" falls through to ended.
        return when {
            request.state == "pending" -> "Request sent. Waiting for a guardian."
            request.state == "approved" && grant != null && grant.activeAt(now) -> {
                // Minutes round up, e.g. 90,000 ms left gives (90,000 + 59,999) / 60,000 = 2. The
                // plural test uses the raw remainder, so exactly 60,000 ms reads "1 more minute".
                val left = ((grant.deadline - now + 59_999) / 60_000).toInt().coerceAtLeast(1)
                "Approved! You have $left more minute${if (grant.deadline - now > 60_000) "s" else ""}."
            }
            request.state == "approved" && request.grant?.state == "revoked" ->
                "Your guardian ended the extra time."
            // The server still reports the grant active, but the local grant is missing or not
            // active at now.
            request.state == "approved" && request.grant?.state == "active" ->
                "Approved. Applying on this phone…"
            request.state == "approved" -> "Your extra time has ended."
            request.state == "declined" -> "Your request was declined."
            request.state == "expired" -> "Nobody answered in time. You can ask again."
            request.state == "cancelled" -> "Request cancelled."
            else -> null
        }
    }

    /** The approval sentence for a kind of grant. */
    fun approvalSentence(kind: String, label: String, minutes: Int): String {
        // A count of 1 is singular; every other count, including 0, takes "minutes".
        val span = "$minutes minute${if (minutes == 1) "" else "s"}"
        // An unrecognised kind still yields a generic sentence with the span.
        return when (kind) {
            GrantScopes.APP -> "Allow $label for $span"
            GrantScopes.CATEGORY -> "Allow $label apps for $span"
            GrantScopes.WEBSITE -> "Allow the website $label for $span"
            GrantScopes.WEB_CATEGORY -> "Allow $label websites for $span"
            GrantScopes.ROUTINE -> "Pause the routine for $label for $span"
            "app_limit" -> "Allow $label past today's limit for $span"
            "device_limit" -> "Allow phone use past today's screen-time limit for $span"
            GrantScopes.MANUAL_LOCK -> "Temporarily lift your manual phone lock for $span"
            GrantScopes.ROUTINE_LOCK -> "Temporarily unlock phone (bedtime / routine lock) for $span"
            else -> "Allow for $span"
        }
    }

    /** What a grant of this kind lifts, and what still applies. */
    fun remainsSentence(kind: String): String = when (kind) {
        // The same text is returned for "app_limit".
        GrantScopes.APP -> "Only this app. Bedtime, phone locks, routines and the daily phone limit still apply."
        GrantScopes.CATEGORY ->
            "Only this category. Apps you blocked one by one, routines, bedtime and phone locks still apply."
        // A subdomain's visits fall under the granted website's grant.
        GrantScopes.WEBSITE ->
            "Only this website (and its subdomains). Other blocked websites, apps, bedtime and phone locks " +
                "still apply. When it ends, new visits are blocked again; a page already open may keep working for a while."
        GrantScopes.WEB_CATEGORY ->
            "Only this website category. Websites you blocked one by one, apps, bedtime and phone locks still apply. " +
                "When it ends, new visits are blocked again; a page already open may keep working for a while."
        GrantScopes.ROUTINE ->
            "Only this routine rule. Apps you blocked by hand, bedtime and phone locks still apply."
        "app_limit" ->
            "Only this app. Bedtime, phone locks, routines and the daily phone limit still apply."
        "device_limit" ->
            "Only the daily phone limit. Blocked apps, routines, bedtime and phone locks still apply."
        GrantScopes.MANUAL_LOCK ->
            "Only your manual lock lifts. Bedtime, routine locks and blocked apps still apply."
        GrantScopes.ROUTINE_LOCK ->
            "Bedtime and routine locks lift. A manual lock you set and blocked apps still apply."
        else -> ""
    }
}
