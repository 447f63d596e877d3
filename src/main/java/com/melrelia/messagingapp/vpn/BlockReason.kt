package com.melrelia.messagingapp.vpn

/** Why a website was blocked. */
enum class BlockReason { DOMAIN_RULE, CATEGORY_RULE, ROUTINE, UNKNOWN_DOMAIN }
