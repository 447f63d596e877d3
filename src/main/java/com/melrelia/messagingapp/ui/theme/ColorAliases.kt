/*
 * Gives fourteen theme colours lower-case aliases; each alias holds the same value as its
 * capitalised counterpart.
 */
package com.melrelia.messagingapp.ui.theme

val alabaster = Alabaster
val surface = Surface
val obsidian = Obsidian
val charcoal = Charcoal
val slate = Slate
val cobalt = Cobalt
val emerald = Emerald
val amber = Amber
val coral = Coral
val designLine = DesignLine
val blueFaint = BlueFaint
val lime = Lime
val greenFaint = GreenFaint
val redFaint = RedFaint
