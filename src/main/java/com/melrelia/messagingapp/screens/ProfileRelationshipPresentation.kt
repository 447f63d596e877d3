/*
 * Holds the five relationship flags that profileRelationship derives for one contact.
 */
package com.melrelia.messagingapp.screens

data class ProfileRelationshipPresentation(val family: Boolean, val childTarget: Boolean, val guardianDirection: Boolean, val appManagement: Boolean, val deviceControls: Boolean)
