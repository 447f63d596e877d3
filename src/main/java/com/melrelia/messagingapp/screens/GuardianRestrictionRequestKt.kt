@file:JvmName("GuardianRestrictionRequestKt")

package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.utils.validContactUuid

// Accept only a valid contact UUID that is not the owner's own id.
internal fun reviewGuardianId(owner: String, reportedGuardian: String?) =
    reportedGuardian?.takeIf { validContactUuid(it) && !it.equals(owner, ignoreCase = true) }
