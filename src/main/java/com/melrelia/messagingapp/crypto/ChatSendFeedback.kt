/*
 * Turns a chat-send server reply into a rejected flag, a normalized delivery status, a
 * server-assigned id and a list of the known keys present. The reply may be a bare JSON boolean or
 * an object, and any parse failure yields null rather than an exception.
 */
package com.melrelia.messagingapp.crypto

import com.google.gson.JsonParser

internal data class ChatSendFeedback(
    val rejected: Boolean,
    val status: String?,
    val serverId: String?,
    val fieldNames: String,
) {
    companion object {
        /**
         * The result is null on any thrown error, including JSON that is neither a boolean nor an
         * object, because asJsonObject then throws.
         */
        fun parse(json: String): ChatSendFeedback? = runCatching {
            val parsed = JsonParser().parse(json)
            // A bare true counts as accepted and a bare false as rejected.
            if (parsed.isJsonPrimitive && parsed.asJsonPrimitive.isBoolean) {
                return@runCatching ChatSendFeedback(
                    rejected = !parsed.asBoolean,
                    status = null,
                    serverId = null,
                    fieldNames = "boolean",
                )
            }
            val root = parsed.asJsonObject
            val status = root.get("status")?.takeIf { it.isJsonPrimitive }?.asString
            val explicitSuccess = root.get("success")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean
            val explicitError = root.get("error")
            // The reply counts as rejected if success is false, if error is present and is
            // anything but null or literal false, or if status is error, failed or rejected. For
            // example, {"error":false} passes and {"error":"x"} is rejected.
            val rejected = explicitSuccess == false ||
                (explicitError != null &&
                    !explicitError.isJsonNull &&
                    !(explicitError.isJsonPrimitive &&
                        explicitError.asJsonPrimitive.isBoolean &&
                        !explicitError.asBoolean)) ||
                status in setOf("error", "failed", "rejected")
            // Takes the first non-blank string among these keys, in this order, so a numeric id is
            // skipped.
            val serverId = listOf("server_id", "id", "message_id")
                .firstNotNullOfOrNull { name ->
                    root.get(name)
                        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                        ?.asString
                        ?.takeIf { it.isNotBlank() }
                }
            // Records which known keys exist, in this fixed order, for example "status,id".
            val fields = listOf(
                "success",
                "error",
                "status",
                "code",
                "local_id",
                "server_id",
                "id",
                "message_id",
            ).filter(root::has).joinToString(",")
            // The status is normalized: read becomes seen, and any other unknown value becomes
            // null, though the raw value still fed the rejected check.
            ChatSendFeedback(
                rejected = rejected,
                status = when (status) {
                    "sent", "delivered", "seen" -> status
                    "read" -> "seen"
                    else -> null
                },
                serverId = serverId,
                fieldNames = fields,
            )
        }.getOrNull()
    }
}
