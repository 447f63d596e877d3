package com.melrelia.messagingapp.vpn

object ProtectionRules {
    /**
     * Pure decision. Consent is checked only when rules are enabled, and a
     * running tunnel overrides the other-VPN and revocation facts.
     */
    fun decide(f: ProtectionFacts): Pair<ProtectionState, String?> = when {
        // Branches are checked in order and the first match wins. A running tunnel skips the
        // other-VPN and revocation cases.
        !f.rulesEnabled -> ProtectionState.DISABLED to "guardian_off"
        f.otherVpnActive && !f.tunnelRunning -> ProtectionState.OTHER_VPN to null
        f.revokedAt > 0L && !f.tunnelRunning -> ProtectionState.REVOKED to null
        !f.consentGiven -> ProtectionState.NOT_SET_UP to "vpn_permission_missing"
        !f.tunnelRunning -> ProtectionState.DISABLED to "service_stopped"
        !f.underlyingNetwork -> ProtectionState.OFFLINE to "rules_enforced_offline"
        // Lockdown is reported as degraded, never as a green "protected".
        f.lockdown -> ProtectionState.UNCONFIRMED to "lockdown_blocks_traffic"
        f.selfCheckPassed == true -> ProtectionState.PROTECTED to null
        f.privateDnsStrict -> ProtectionState.PRIVATE_DNS_BYPASS to "private_dns_hostname"
        else -> ProtectionState.UNCONFIRMED to
            if (f.selfCheckPassed == false) "self_check_failed" else "self_check_pending"
    }
}
