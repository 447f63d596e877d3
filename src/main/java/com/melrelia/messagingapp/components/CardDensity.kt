/*
 * Three card density settings, from regular to tight.
 */
package com.melrelia.messagingapp.components

enum class CardDensity {
    REGULAR,
    COMPACT,
    TIGHT,
}
