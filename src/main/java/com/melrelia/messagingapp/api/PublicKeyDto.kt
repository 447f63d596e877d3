/*
 * Carries one public key string that may be null.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

/**
 * Gson fills publicKey from the JSON key "publicKey" or "public_key", and writes it back as
 * "publicKey".
 */
data class PublicKeyDto(
    @SerializedName(value = "publicKey", alternate = ["public_key"]) val publicKey: String?
)
