/*
 * Inspects each OkHttp response for status 403 and, when its body maps to a restricted account
 * signal, posts that signal to be applied on the main thread; the response itself is always
 * returned unchanged.
 */
package com.melrelia.messagingapp.components

import android.os.Handler
import android.os.Looper
import com.melrelia.messagingapp.utils.AccountSignal
import com.melrelia.messagingapp.utils.AccountStatusPolicy
import com.melrelia.messagingapp.utils.BanManager
import okhttp3.Interceptor
import okhttp3.Response

class ShieldInterceptor : Interceptor {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        if (response.code == 403) {
            val bodySnippet = runCatching {
                // peekBody copies at most 2048 bytes without consuming the body, so the caller can
                // still read it; a failed read gives null.
                response.peekBody(2048).string()
            }.getOrNull()

            // AccountStatusPolicy maps the 403 body to an account signal.
            val signal = AccountStatusPolicy.fromHttp(403, bodySnippet)
            if (signal is AccountSignal.Restricted) {
                val source = BanManager.accountFor(request.header("Authorization"))
                mainHandler.post {
                    AccountStatusPolicy.apply(source, signal, "shield_403_code")
                }
            }
        }

        return response
    }
}
