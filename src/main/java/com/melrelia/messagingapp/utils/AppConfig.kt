package com.melrelia.messagingapp.utils

import com.melrelia.messagingapp.BuildConfig

object AppConfig {
    /**
     * The API server every client is built against. The "famsafe.api.base" system property, when
     * set and not blank, replaces the build's URL (e.g. a local server for runs and tests). It is
     * read on every access, so a value set after startup is picked up by clients built later.
     */
    val BASE_URL: String
        get() = System.getProperty("famsafe.api.base")?.takeIf { it.isNotBlank() }
            ?: BuildConfig.FAMSAFE_API_BASE_URL
}
