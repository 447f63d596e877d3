/*
 * Declares the app's Retrofit API: each annotated method maps to one backend endpoint, and
 * Retrofit generates the HTTP calls from the annotations. A few default methods wrap the raw
 * profile calls. They normalize the token with bearer and turn HTTP errors into text with
 * errorMessage, so their callers get a ProfileUpdateResponse or ApiResult instead of a Response.
 * The companion object builds an instance over AuthHttp.base and AppConfig.BASE_URL and holds
 * those two helpers.
 */
package com.melrelia.messagingapp.api

import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Main backend API: accounts, contacts, chats, groups, locations, parental controls and admin
 * tools. Every call takes the complete Authorization header value from the caller. Calls returning
 * Response don't throw on HTTP error codes; getActiveChats and getAdminUsers return the body and
 * throw on them.
 */
interface AuthApiService {

    // ── Accounts ────────────────────────────────────────────────────────────

    @POST("api/auth/register")
    suspend fun register(@Body body: AuthRequest): Response<AuthResponse>

    /**
     * register and login are the only calls here without an Authorization header.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: AuthRequest): Response<AuthResponse>

    /**
     * The id goes into the path as given, and Retrofit encodes it as a path segment.
     */
    @GET("api/users/{id}")
    suspend fun getUserProfile(
        @Header("Authorization") auth: String,
        @Path("id") userId: String
    ): Response<UserProfileDto>

    /**
     * The search text travels as the q query parameter, encoded by Retrofit.
     */
    @GET("api/users")
    suspend fun searchUsers(
        @Header("Authorization") auth: String,
        @Query("q") query: String
    ): Response<List<UserDto>>

    /**
     * The raw profile update, in which every value in the map is a string. Both updateProfile
     * wrappers below build this map and send it here.
     */
    @PUT("api/profile")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<Map<String, Any>>

    /**
     * Per-user profile update that answers with the stored profile; updateProfileImage uses it for
     * the picture URL.
     */
    @PUT("api/users/{id}/profile")
    suspend fun saveJsonProfile(
        @Header("Authorization") token: String,
        @Path("id") userId: String,
        @Body body: Map<String, String>
    ): Response<UserProfileDto>

    @Multipart
    @POST("api/users/{id}/profile-picture")
    suspend fun uploadProfilePicture(
        @Header("Authorization") token: String,
        @Path("id") userId: String,
        @Part file: MultipartBody.Part
    ): Response<ProfilePictureUploadResponse>

    /** Sends [file] as the multipart part "file". */
    suspend fun uploadProfilePicture(
        token: String,
        userId: String,
        file: ByteArray
    ): Response<ProfilePictureUploadResponse> = uploadProfilePicture(
        token,
        userId,
        MultipartBody.Part.createFormData("file", "profile.jpg", file.toRequestBody("image/*".toMediaTypeOrNull()))
    )

    /** [body] is a complete multipart form; [token] is sent as given. */
    @POST("api/profile/image")
    suspend fun uploadProfileImage(
        @Header("Authorization") token: String,
        @Header("X-Api-Secret") secret: String,
        @Body body: RequestBody
    ): Response<ProfileImageUploadResponse>

    /**
     * Stores [imageUrl] as the profile picture. Failures come back as status "error" instead of
     * throwing.
     */
    suspend fun updateProfileImage(token: String, userId: String, imageUrl: String): ProfileUpdateResponse = try {
        // Only profile_picture_url is sent. The token is normalized by bearer, so callers may pass
        // it with or without the scheme.
        val response = saveJsonProfile(bearer(token), userId, mapOf("profile_picture_url" to imageUrl))
        if (response.isSuccessful) {
            // When the reply has no body or no URL, the requested URL is reported as the stored
            // image.
            ProfileUpdateResponse("success", image = response.body()?.profile_picture_url ?: imageUrl)
        } else {
            ProfileUpdateResponse("error", errorMessage(response))
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, so a cancelled coroutine stops
        // instead of reporting an "error" status.
        throw e
    } catch (e: Exception) {
        // The message may be null here, unlike in the ApiResult overload, which falls back to
        // "Network error".
        ProfileUpdateResponse("error", e.message)
    }

    /**
     * Sends the profile fields through updateProfile. Failures come back as status "error"
     * instead of throwing.
     */
    suspend fun updateProfile(
        token: String,
        name: String,
        phone: String,
        address: String,
        pin: String,
        location: String,
        birthday: String,
        gender: String
    ): ProfileUpdateResponse = try {
        // All seven keys are always sent, even with blank values.
        val response = updateProfile(
            bearer(token),
            mapOf(
                "username" to name,
                "phone_number" to phone,
                "address" to address,
                "pin" to pin,
                "location" to location,
                "birthday" to birthday,
                "gender" to gender
            )
        )
        // A non-2xx status becomes status "error" with the server's error text or the status code.
        if (response.isSuccessful) ProfileUpdateResponse("success") else ProfileUpdateResponse("error", errorMessage(response))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ProfileUpdateResponse("error", e.message)
    }

    /**
     * Sends every primitive of [meta] under its own key, plus each non-null account field, through
     * updateProfile.
     */
    suspend fun updateProfile(
        token: String,
        meta: JsonObject,
        currentPassword: String?,
        email: String?,
        name: String?,
        newPassword: String?
    ): ApiResult = try {
        // meta is copied first and the named fields after it, so a named field replaces a meta
        // entry with the same key: meta username "a" with name "b" sends "b". Objects and arrays
        // in meta are dropped, and JsonNull, being a JsonPrimitive, is sent as the string "null".
        val body = buildMap {
            meta.forEach { (key, value) -> (value as? JsonPrimitive)?.let { put(key, it.content) } }
            name?.let { put("username", it) }
            email?.let { put("email", it) }
            currentPassword?.let { put("currentPassword", it) }
            newPassword?.let { put("newPassword", it) }
        }
        // Uses the same bearer normalization as the other wrappers.
        val response = updateProfile(bearer(token), body)
        if (response.isSuccessful) ApiResult.Success else ApiResult.Error(errorMessage(response))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Unlike the two ProfileUpdateResponse wrappers, this one replaces a missing exception
        // message with a fixed text.
        ApiResult.Error(e.message ?: "Network error")
    }

    @PUT("api/users/{id}/permissions")
    suspend fun updatePermissions(
        @Header("Authorization") auth: String,
        @Path("id") userId: String,
        @Body body: PermissionUpdateRequest
    ): Response<PermissionUpdateResponse>

    /**
     * Public keys are read and written per user id; the PUT below sends the same PublicKeyDto
     * shape that this GET returns.
     */
    @GET("api/users/{id}/public-key")
    suspend fun getPublicKey(
        @Header("Authorization") auth: String,
        @Path("id") userId: String
    ): Response<PublicKeyDto>

    @PUT("api/users/{id}/public-key")
    suspend fun putPublicKey(
        @Header("Authorization") auth: String,
        @Path("id") userId: String,
        @Body body: PublicKeyDto
    ): Response<Unit>

    /**
     * Registers a push token, with the map's keys chosen by the caller.
     */
    @PUT("api/fcm-token")
    suspend fun updateFcmToken(
        @Header("Authorization") auth: String,
        @Body body: Map<String, String>
    ): Response<Unit>

    @HTTP(method = "DELETE", path = "api/fcm-token", hasBody = true)
    suspend fun unregisterFcmToken(
        @Header("Authorization") auth: String,
        @Body body: Map<String, String>
    ): Response<Unit>

    // ── Friends and chats ───────────────────────────────────────────────────

    @GET("api/friends")
    suspend fun getFriends(@Header("Authorization") auth: String): Response<List<UserDto>>

    /**
     * Lists pending requests; sending and accepting both post small maps to this path and its
     * accept sub-path.
     */
    @GET("api/friends/requests")
    suspend fun getFriendRequests(@Header("Authorization") auth: String): Response<List<FriendRequestDto>>

    /** Body: receiverId. */
    @POST("api/friends/requests")
    suspend fun sendFriendRequest(
        @Header("Authorization") auth: String,
        @Body body: Map<String, String>
    ): Response<Unit>

    /** Body: senderId. */
    @POST("api/friends/requests/accept")
    suspend fun acceptFriendRequest(
        @Header("Authorization") auth: String,
        @Body body: Map<String, String>
    ): Response<Unit>

    /**
     * Returns the parsed list directly, so an HTTP error surfaces as a Retrofit HttpException that
     * callers must catch.
     */
    @GET("api/chats")
    suspend fun getActiveChats(@Header("Authorization") auth: String): List<ChatRoomDto>

    /** Without limit and offset the server picks the page. */
    @GET("api/chats/{id}/messages")
    suspend fun getChatHistory(
        @Header("Authorization") auth: String,
        @Path("id") userId: String,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): Response<List<MessageDto>>

    /**
     * Stories are listed and created on one path, and creation answers with the new StoryDto.
     */
    @GET("api/stories")
    suspend fun getStories(@Header("Authorization") auth: String): Response<List<StoryDto>>

    @POST("api/stories")
    suspend fun createStory(
        @Header("Authorization") auth: String,
        @Body body: CreateStoryRequest
    ): Response<StoryDto>

    /**
     * The notice is read with GET and sent with POST on the same path; sending returns no body.
     */
    @GET("api/notice")
    suspend fun getNotice(@Header("Authorization") auth: String): Response<NoticeDto>

    @POST("api/notice")
    suspend fun sendNotice(
        @Header("Authorization") auth: String,
        @Body body: CreateNoticeRequest
    ): Response<Unit>

    // ── Groups ──────────────────────────────────────────────────────────────

    @GET("api/groups")
    suspend fun getGroups(@Header("Authorization") auth: String): Response<List<GroupDto>>

    /**
     * createGroup answers with the created GroupDto; deleteGroup and the member calls address the
     * group by id in the path.
     */
    @POST("api/groups")
    suspend fun createGroup(
        @Header("Authorization") auth: String,
        @Body body: CreateGroupRequest
    ): Response<GroupDto>

    @DELETE("api/groups/{id}")
    suspend fun deleteGroup(
        @Header("Authorization") auth: String,
        @Path("id") groupId: String
    ): Response<Unit>

    @GET("api/groups/{id}/members")
    suspend fun getGroupMembers(
        @Header("Authorization") auth: String,
        @Path("id") groupId: String
    ): Response<List<GroupMemberDto>>

    /** Body: userIdToAdd. */
    @POST("api/groups/{id}/members")
    suspend fun addGroupMember(
        @Header("Authorization") auth: String,
        @Path("id") groupId: String,
        @Body body: Map<String, String>
    ): Response<Unit>

    /**
     * The member to remove is a second path segment, and no body is sent.
     */
    @DELETE("api/groups/{id}/members/{member}")
    suspend fun removeGroupMember(
        @Header("Authorization") auth: String,
        @Path("id") groupId: String,
        @Path("member") memberId: String
    ): Response<Unit>

    /**
     * Changes one member's role, with the new role carried in RoleUpdateRequest.
     */
    @PUT("api/groups/{id}/members/{member}/role")
    suspend fun updateMemberRole(
        @Header("Authorization") auth: String,
        @Path("id") groupId: String,
        @Path("member") memberId: String,
        @Body body: RoleUpdateRequest
    ): Response<Unit>

    /**
     * Group messages come back as one list; unlike getChatHistory, there are no paging parameters.
     */
    @GET("api/groups/{id}/messages")
    suspend fun getGroupMessages(
        @Header("Authorization") auth: String,
        @Path("id") groupId: String
    ): Response<List<GroupMessageDto>>

    // ── Locations and safety ────────────────────────────────────────────────

    @GET("api/locations/family")
    suspend fun getFamilyLocations(@Header("Authorization") auth: String): Response<List<LocationDto>>

    /**
     * Uploads a batch of samples in one call, with the list sent as a JSON array.
     */
    @POST("api/locations/sync")
    suspend fun syncLocations(
        @Header("Authorization") auth: String,
        @Body samples: List<LocationSyncSample>
    ): Response<Unit>

    @GET("api/locations/{id}/history")
    suspend fun getLocationHistory(
        @Header("Authorization") auth: String,
        @Path("id") userId: String
    ): Response<List<LocationHistoryDto>>

    /**
     * Turns history on or off for the caller; no user id is in the path.
     */
    @PUT("api/locations/history")
    suspend fun toggleLocationHistory(
        @Header("Authorization") auth: String,
        @Body body: ToggleHistoryRequest
    ): Response<Unit>

    /**
     * Asks for a fresh GPS position of the given user; the reply carries no body.
     */
    @POST("api/locations/{id}/ping")
    suspend fun requestGpsPing(
        @Header("Authorization") auth: String,
        @Path("id") userId: String
    ): Response<Unit>

    @GET("api/safe-zones")
    suspend fun getSafeZones(@Header("Authorization") auth: String): Response<List<SafeZoneDto>>

    /** Body: name, latitude, longitude, radius and optionally target_user_id. */
    @POST("api/safe-zones")
    suspend fun createSafeZone(
        @Header("Authorization") auth: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<SafeZoneDto>

    @DELETE("api/safe-zones/{id}")
    suspend fun deleteSafeZone(
        @Header("Authorization") auth: String,
        @Path("id") zoneId: String
    ): Response<Unit>

    /**
     * The emergency ping carries its details in EmergencyPingRequest and returns no body.
     */
    @POST("api/emergency/ping")
    suspend fun sendEmergencyPing(
        @Header("Authorization") auth: String,
        @Body body: EmergencyPingRequest
    ): Response<Unit>

    // ── Parental controls ───────────────────────────────────────────────────

    @GET("api/children/{id}/apps")
    suspend fun getChildApps(
        @Header("Authorization") auth: String,
        @Path("id") childId: String
    ): Response<List<AppRuleDto>>

    /**
     * This PUT takes a typed DTO, which Gson serializes with null fields left out. Calls whose
     * body must carry an explicit null, such as a cleared limit, take a prebuilt RequestBody
     * instead.
     */
    @PUT("api/children/{id}/apps")
    suspend fun updateAppRule(
        @Header("Authorization") auth: String,
        @Path("id") childId: String,
        @Body body: AppRuleUpdateDto
    ): Response<AppRuleDto>

    /** Body: package_name and daily_time_limit_minutes, where null clears the limit. */
    @PATCH("api/children/{id}/apps")
    suspend fun editManagedApp(
        @Header("Authorization") auth: String,
        @Path("id") childId: String,
        @Body body: RequestBody
    ): Response<AppRuleDto>

    /**
     * Categories are scoped to one child, and each edit call below takes a prebuilt RequestBody.
     */
    @GET("api/children/{id}/app-categories")
    suspend fun getAppCategories(
        @Header("Authorization") auth: String,
        @Path("id") childId: String
    ): Response<List<AppCategoryDto>>

    /** Body: name. */
    @POST("api/children/{id}/app-categories")
    suspend fun createAppCategory(
        @Header("Authorization") auth: String,
        @Path("id") childId: String,
        @Body body: RequestBody
    ): Response<AppCategoryDto>

    /** Body: name, blocked and optionally daily_limit_minutes. */
    @PUT("api/children/{id}/app-categories/{category}")
    suspend fun updateAppCategory(
        @Header("Authorization") auth: String,
        @Path("id") childId: String,
        @Path("category") categoryId: String,
        @Body body: RequestBody
    ): Response<AppCategoryDto>

    /** Body: any of is_blocked and name; fields left out stay unchanged. */
    @PATCH("api/children/{id}/app-categories/{category}")
    suspend fun editAppCategory(
        @Header("Authorization") auth: String,
        @Path("id") childId: String,
        @Path("category") categoryId: String,
        @Body body: RequestBody
    ): Response<AppCategoryDto>

    /**
     * Deleting addresses the category by child id and category id, both as path segments.
     */
    @DELETE("api/children/{id}/app-categories/{category}")
    suspend fun deleteAppCategory(
        @Header("Authorization") auth: String,
        @Path("id") childId: String,
        @Path("category") categoryId: String
    ): Response<Unit>

    /** Body: package_names and category_id, where a null category_id ungroups the packages. */
    @POST("api/children/{id}/app-categories/assign")
    suspend fun assignAppCategory(
        @Header("Authorization") auth: String,
        @Path("id") childId: String,
        @Body body: RequestBody
    ): Response<Unit>

    /**
     * The usage report and the daily digest are read-only GETs for one child, each parsed into its
     * own DTO.
     */
    @GET("api/children/{id}/usage-report")
    suspend fun getUsageReport(
        @Header("Authorization") auth: String,
        @Path("id") childId: String
    ): Response<UsageReportResponse>

    @GET("api/children/{id}/daily-digest")
    suspend fun getDailyDigest(
        @Header("Authorization") auth: String,
        @Path("id") childId: String
    ): Response<DailyDigestDto>

    /**
     * Returns a snapshot of a user's app rules in one response.
     */
    @GET("api/users/{id}/app-rules")
    suspend fun getAppRulesSnapshot(
        @Header("Authorization") auth: String,
        @Path("id") userId: String
    ): Response<AppRulesSnapshotDto>

    /**
     * Device restrictions are read as DeviceRestrictionsResponse but written with
     * DeviceRestrictionsDto, which the PUT also returns.
     */
    @GET("api/users/{id}/device-restrictions")
    suspend fun getDeviceRestrictions(
        @Header("Authorization") auth: String,
        @Path("id") userId: String
    ): Response<DeviceRestrictionsResponse>

    @PUT("api/users/{id}/device-restrictions")
    suspend fun updateDeviceRestrictions(
        @Header("Authorization") auth: String,
        @Path("id") userId: String,
        @Body body: DeviceRestrictionsDto
    ): Response<DeviceRestrictionsDto>

    /**
     * Reads only the latest device command for the user.
     */
    @GET("api/users/{id}/device-commands/latest")
    suspend fun getDeviceCommandStatus(
        @Header("Authorization") auth: String,
        @Path("id") userId: String
    ): Response<DeviceCommandStatusDto>

    /**
     * Posts a tamper report for the user, and no body comes back.
     */
    @POST("api/users/{id}/tamper-events")
    suspend fun reportTamper(
        @Header("Authorization") auth: String,
        @Path("id") userId: String,
        @Body body: TamperReportRequest
    ): Response<Unit>

    // ── Admin ───────────────────────────────────────────────────────────────

    @GET("api/admin/users")
    suspend fun getAdminUsers(@Header("Authorization") auth: String): List<AdminUserDto>

    @POST("api/admin/alerts")
    suspend fun sendAdminAlert(
        @Header("Authorization") auth: String,
        @Body body: AdminAlertRequest
    ): Response<Unit>

    @POST("api/admin/global-alert")
    suspend fun sendGlobalAlert(
        @Header("Authorization") auth: String,
        @Body body: GlobalAlertRequest
    ): Response<Unit>

    /** Body: message. */
    @POST("api/admin/broadcast")
    suspend fun sendBroadcastAlert(
        @Header("Authorization") auth: String,
        @Body body: Map<String, String>
    ): Response<Unit>

    /**
     * System notices and system banners share the SystemNoticeRequest body and differ only in
     * path.
     */
    @POST("api/admin/system-notice")
    suspend fun sendSystemNotice(
        @Header("Authorization") auth: String,
        @Body body: SystemNoticeRequest
    ): Response<Unit>

    @POST("api/admin/system-banner")
    suspend fun broadcastSystemBanner(
        @Header("Authorization") auth: String,
        @Body body: SystemNoticeRequest
    ): Response<Unit>

    /**
     * invoke builds the same service that MainActivity creates, over AuthHttp.base. bearer removes
     * one leading "Bearer " and then trims, so "Bearer abc" and "abc " both give "Bearer abc".
     * errorMessage reads the error body once and takes its "error" field. A body that is not JSON,
     * has no such field or holds a blank one gives the fallback, for example "Request failed
     * (404)" for an HTML 404 page.
     */
    companion object {
        /** Builds the service over the shared AuthHttp.base client, so `AuthApiService()` works. */
        operator fun invoke(): AuthApiService = Retrofit.Builder()
            .client(AuthHttp.base)
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)

        /** Adds the Bearer scheme once, whether or not the token already carries it. */
        fun bearer(token: String): String = "Bearer ${token.removePrefix("Bearer ").trim()}"

        /** The "error" field of a JSON error body, or the HTTP status when there is none. */
        fun errorMessage(response: Response<*>): String =
            runCatching { response.errorBody()?.string()?.let { JSONObject(it).optString("error") } }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Request failed (${response.code()})"
    }
}
