/*
 * Builds the JSON body sent over the chat socket for one outgoing message, from a stored message
 * and its already encrypted content. from checks that the id and target are valid and that the
 * content is an envelope with non-blank cipherText, encryptedAesKey and iv strings. Any failed
 * check throws IllegalArgumentException. toJson then serializes the payload with snake_case keys.
 */
package com.melrelia.messagingapp.crypto

import com.melrelia.messagingapp.local.MessageEntity
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName

data class ChatSocketPayload(
    @SerializedName("local_id") val localId: String,
    val content: String,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("recipient_id") val recipientId: String? = null,
    @SerializedName("group_id") val groupId: String? = null,
) {
    /**
     * Gson leaves out null fields by default, so only one of recipient_id and group_id appears.
     */
    fun toJson(): String = Gson().toJson(this)

    companion object {
        fun from(
            message: MessageEntity,
            encryptedContent: String,
        ): ChatSocketPayload {
            // The id becomes local_id, so a blank one is refused.
            require(message.id.isNotBlank())
            // A group message needs a group id; a direct message needs a recipient.
            require(
                if (message.groupId == null) {
                    !message.recipientId.isNullOrBlank()
                } else {
                    message.groupId.isNotBlank()
                },
            )
            // Content that isn't a JSON object throws here. The original string, not a
            // re-serialized copy, is what gets sent.
            val envelope = JsonParser().parse(encryptedContent).asJsonObject
            listOf("cipherText", "encryptedAesKey", "iv").forEach { fieldName ->
                val field = envelope[fieldName]
                require(field != null && field.isJsonPrimitive && field.asJsonPrimitive.isString)
                require(field.asString.isNotBlank())
            }
            return ChatSocketPayload(
                localId = message.id,
                content = encryptedContent,
                createdAt = message.timestamp,
                recipientId = message.recipientId.takeIf { message.groupId == null },
                groupId = message.groupId,
            )
        }
    }
}
