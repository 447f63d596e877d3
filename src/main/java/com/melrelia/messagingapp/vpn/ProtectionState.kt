package com.melrelia.messagingapp.vpn

/**
 * Family-protection status. Kept pure so the state machine can be unit-tested
 * without Android components.
 *
 * PROTECTED is reachable from [ProtectionRules.decide] only with a running
 * tunnel and a passing self-check.
 */
enum class ProtectionState(val wire: String) {
    /** Tunnel running and self-check passed. */
    PROTECTED("protected"),
    /** Tunnel up but self-check pending or failed, or lockdown is on. */
    UNCONFIRMED("unconfirmed"),
    /** Rules on but no usable network: nothing can be enforced. */
    OFFLINE("offline"),
    /** VPN permission was revoked and the tunnel is down. */
    REVOKED("revoked"),
    /** Another app owns the VPN slot and our tunnel is down. */
    OTHER_VPN("other_vpn"),
    /** Rules on but VPN permission not yet granted. */
    NOT_SET_UP("not_set_up"),
    /** Guardian off, or service stopped. */
    DISABLED("disabled"),
    /** Tunnel healthy but private DNS is hostname-strict and the self-check has not passed. */
    PRIVATE_DNS_BYPASS("private_dns_bypass"),
    /** Tunnel apply itself failed. */
    APPLY_FAILED("apply_failed"),
}
