/*
 * Names the states a request can show, from None through Error.
 */
package com.melrelia.messagingapp.components

enum class RequestPresentation {
    None,
    Sending,
    Pending,
    Approved,
    Denied,
    Unavailable,
    Error,
}
