/*
 * Runs a guardian-approved recovery: it logs in with the guardian's credentials, asks the server
 * for a time-limited grant for the child, stores that grant locally, and then logs the temporary
 * session out. `authorise` drives the whole sequence, and `post` carries every request. `client`
 * and `baseUrl` are replaceable lambdas that each call reads once.
 */
package com.melrelia.messagingapp.recovery

import android.content.Context
import android.os.SystemClock
import com.melrelia.messagingapp.session.DeviceIdentity
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object RecoveryApi {
    /**
     * A new client is built on every `authorise` call; connecting may take up to 10 seconds and a
     * whole call up to 20.
     */
    internal var client:()->OkHttpClient={OkHttpClient.Builder().connectTimeout(10,TimeUnit.SECONDS).callTimeout(20,TimeUnit.SECONDS).build()}
    internal var baseUrl:()->String={AppConfig.BASE_URL}
    fun authorise(context:Context,owner:String,email:String,password:String,minutes:Int,pin:String?){
        val http=client()
        // The ":guardian-recovery" suffix gives this login a device id that differs from the
        // device's own id, which is sent later in the grant body.
        val login=JSONObject().put("email",email.trim()).put("password",password).put("support_refresh",true).put("device_id",DeviceIdentity.get(context)+":guardian-recovery").put("device_name","Temporary local guardian verification")
        // Login sits outside the try, so a failed login skips the logout step.
        val auth=post(http,"/api/auth/login",login)
        var logout:String?=null
        try{
            // The PIN's characters are zeroed even if `verifier` throws. With a null PIN, no
            // `offlineDigest` is sent and null is passed to `install`.
            val digest=pin?.toCharArray()?.let{try{GuardianRecovery.verifier(it)}finally{it.fill('\u0000')}}
            val body=JSONObject().put("childId",owner).put("deviceId",DeviceIdentity.get(context)).put("minutes",minutes)
            if(digest!=null)body.put("offlineDigest",digest.digest)
            // The monotonic clock is used so the request's round-trip time, passed to
            // `onlineGrant`, is unaffected by wall-clock changes.
            val start=SystemClock.elapsedRealtime()
            val grant=post(http,"/api/recovery/authorise",body,auth.getString("token"))
            // The owner is checked again after the network call, so the grant is not installed if
            // enforcement changed meanwhile; the finally block still logs out.
            if(SessionManager.enforcementOwner(context)!=owner)throw IllegalStateException("Check failed.")
            GuardianRecovery.install(context,owner,grant,digest)
            GuardianRecovery.onlineGrant(context,owner,grant.getJSONObject("grant"),grant.getString("serverTime"),SystemClock.elapsedRealtime()-start)
        }finally{
            // Always end the temporary guardian session; logout failures are ignored.
            logout=auth.optString("refreshToken").takeIf{it.isNotEmpty()};logout?.let{runCatching{post(http,"/api/auth/logout",JSONObject().put("refreshToken",it))}}}
    }
    /**
     * A trailing slash is trimmed from the base URL before the path is added. Any non-2xx status
     * throws, and an empty body fails JSON parsing.
     */
    private fun post(client:OkHttpClient,path:String,body:JSONObject,token:String?=null)=client.newCall(Request.Builder().url(baseUrl().trimEnd('/')+path).post(body.toString().toRequestBody("application/json".toMediaType())).apply{if(token!=null)header("Authorization","Bearer $token")}.build()).execute().use{response->
        if(!response.isSuccessful)throw IllegalStateException("Guardian verification failed");JSONObject(response.body?.string().orEmpty())
    }
}
