package com.melrelia.messagingapp.vpn

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object HealthSequence {
    private fun sharedPrefs(c: Context) = c.applicationContext
        .getSharedPreferences("famsafe_web_health_seq", Context.MODE_PRIVATE)

    @Synchronized
    fun next(c: Context): Long {
        val p = sharedPrefs(c)
        // First call returns 1. commit() writes before returning, and the lock keeps callers in
        // this process from sharing a number.
        val n = p.getLong("seq", 0) + 1
        p.edit().putLong("seq", n).commit()
        return n
    }

    /**
     * A stable random id for the given owner; a new one is made and stored
     * when none is saved or the owner has changed.
     */
    @Synchronized
    fun reporterId(c: Context, owner: String): String {
        val p = sharedPrefs(c)
        val saved = p.getString("reporter_id", null)
        // A saved id is reused only for the same owner.
        if (saved != null && p.getString("reporter_owner", null) == owner) return saved
        val fresh = UUID.randomUUID().toString()
        p.edit()
            .putString("reporter_id", fresh)
            .putString("reporter_owner", owner)
            .commit()
        return fresh
    }
}
