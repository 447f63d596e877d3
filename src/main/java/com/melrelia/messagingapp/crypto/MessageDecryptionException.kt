/*
 * One fixed-message failure type that decrypt throws for every underlying error.
 */
package com.melrelia.messagingapp.crypto

import java.security.GeneralSecurityException

class MessageDecryptionException : GeneralSecurityException("Message could not be decrypted")
