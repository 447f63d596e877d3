package com.melrelia.messagingapp.session

import android.content.Context
import android.os.Build
import java.util.UUID

/** This installation's device id, sent with sign-in and renewal, and the phone's name. */
object DeviceIdentity {
    private const val PREFS = "device_identity"
    private const val KEY_ID = "device_id"

    /** A random id made once and kept in private storage, so it stays the same for this device. */
    @Synchronized
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_ID, id).commit()
        return id
    }

    /** The maker and model, e.g. "Google Pixel 8"; the model alone when it already names the maker. */
    fun deviceName(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return if (maker.isEmpty() || model.startsWith(maker, ignoreCase = true)) model.ifEmpty { "Android" }
        else "${maker.replaceFirstChar { it.uppercaseChar() }} $model"
    }
}
