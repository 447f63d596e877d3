package com.melrelia.messagingapp.screens

/**
 * Tells whether the shell is being used by a parent or a child.
 */
enum class ShellPersona { Parent, Child }
