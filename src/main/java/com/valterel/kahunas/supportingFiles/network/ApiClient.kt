package com.valterel.kahunas.supportingFiles.network

import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import com.valterel.kahunas.BuildConfig
import com.valterel.kahunas.base.common.base.FeatureFlaggingCallback
import com.valterel.kahunas.uiUtils.Section
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's calls to its server. Calls on the main API go through HeaderInterceptor and
 * ApiRequestInterceptor; workout calls go to the newer (Laravel) API through TokenInterceptor.
 * Every answer is read by ParseResponseCallback, on the main thread as on a device.
 */
object ApiClient {

    /** Where the two APIs live. */
    class ServerEnvironment(val url: String, val laravelUrl: String)

    /**
     * Both URLs are fixed by the build. Retrofit needs each to end in "/", or building the client
     * throws.
     */
    val BASE_URL = ServerEnvironment(BuildConfig.BASE_URL, BuildConfig.WORKOUT_URL)

    var serverKey: String = ""

    /**
     * Paths are relative to BASE_URL.url. A leading "/" would drop any path the base URL has.
     */
    private interface MainApi {
        @GET("clients/{uuid}/token")
        fun getToken(@Path("uuid") uuid: String): Call<ApiResponse>

        // chat: the signed-in user's chat token and the chat app key
        @GET("chat/token")
        fun chatToken(): Call<ApiResponse>

        @GET("clients/{uuid}")
        fun client(@Path("uuid") uuid: String): Call<ApiResponse>

        // coach: the coach's clients, and one client's nutrition log
        @GET("clients")
        fun coachClients(): Call<ApiResponse>

        @GET("clients/{uuid}/nutrition-log")
        fun clientNutritionLog(@Path("uuid") uuid: String): Call<ApiResponse>

        @GET("clients/{uuid}/check-ins")
        fun clientCheckIns(@Path("uuid") uuid: String, @Query("page") page: Int): Call<ApiResponse>

        @GET("check-ins/{uuid}")
        fun viewCheckIn(@Path("uuid") uuid: String): Call<ApiResponse>

        /**
         * Takes the check-in's id, not its uuid like the other check-in calls.
         */
        @DELETE("check-ins/{id}")
        fun deleteCheckIn(@Path("id") id: String): Call<ApiResponse>

        @POST("check-ins/{uuid}/complete")
        fun completeCheckIn(@Path("uuid") uuid: String): Call<ApiResponse>

        /**
         * The path takes the Q&A's uuid; the client's uuid goes in the query.
         */
        @GET("qna/{uuid}")
        fun viewQnA(@Path("uuid") uuid: String, @Query("client_uuid") clientUUID: String): Call<ApiResponse>

        @GET("forms/check-in/{uuid}")
        fun viewCheckInForm(@Path("uuid") uuid: String): Call<ApiResponse>

        @GET("forms/qna/{uuid}")
        fun viewQnAForm(@Path("uuid") uuid: String): Call<ApiResponse>

        /** The signed-in client's daily check-in form. */
        @GET("forms/daily-check-in")
        fun viewDailyCheckInForm(): Call<ApiResponse>

        @GET("clients/{uuid}/progress-photos")
        fun getClientProgressPhotos(@Path("uuid") uuid: String): Call<ApiResponse>

        /**
         * Each map key becomes the name of its part.
         */
        @Multipart
        @POST("check-ins")
        fun submitCheckIn(@PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>): Call<ApiResponse>

        @GET("notifications")
        fun allNotifications(@Query("page") page: Int): Call<ApiResponse>

        @FormUrlEncoded
        @POST("notifications/read")
        fun readNotification(@Field("ids") ids: String): Call<ApiResponse>

        /**
         * Sent with an empty body; no ids are needed.
         */
        @POST("notifications/read-all")
        fun readAllNotificationsNew(): Call<ApiResponse>

        // the device's push token, kept for the signed-in user
        @FormUrlEncoded
        @POST("users/push-token")
        fun updatePushToken(@Field("token") token: String): Call<ApiResponse>

        /**
         * A null userUUID leaves user_uuid out of the query.
         */
        @GET("plans/{type}/{id}")
        fun viewPlan(@Path("type") type: String, @Path("id") id: String, @Query("user_uuid") userUUID: String?): Call<ApiResponse>

        /**
         * The plan's title goes in the query of the delete.
         */
        @DELETE("plans/{type}/{id}")
        fun deletePlan(@Path("type") type: String, @Path("id") id: String, @Query("title") title: String): Call<ApiResponse>

        /**
         * files is a JSON list as text, sent as one form field.
         */
        @FormUrlEncoded
        @POST("plans/{type}/{id}/delete-documents")
        fun deletePlanDocument(@Path("type") type: String, @Path("id") id: String, @Field("files") files: String): Call<ApiResponse>

        @Multipart
        @POST("plans/{method}")
        fun saveEditPlan(@Path("method") method: String, @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>): Call<ApiResponse>

        @FormUrlEncoded
        @POST("clients/{uuid}/notes")
        fun saveNotes(@Path("uuid") uuid: String, @Field("notes") notes: String): Call<ApiResponse>

        @FormUrlEncoded
        @POST("clients/{uuid}/cardio-notes")
        fun saveCardioNotes(@Path("uuid") uuid: String, @Field("notes") notes: String): Call<ApiResponse>

        /**
         * The only suspend call. Its answer skips ParseResponseCallback, so the caller checks the
         * status and body itself.
         */
        @GET("timezones")
        suspend fun timeZones(): Response<ApiResponse>

        @FormUrlEncoded
        @POST("profile/timezone")
        fun updateTimeZone(@Field("timezone") timezone: String): Call<ApiResponse>

        /**
         * A null symbol leaves the field out, so the form goes empty.
         */
        @FormUrlEncoded
        @POST("profile/water-unit")
        fun updateWaterLevelUnit(@Field("unit") symbol: String?): Call<ApiResponse>

        /**
         * An empty search is still sent, as search=.
         */
        @GET("videos")
        fun videoLib(@Query("page") page: Int, @Query("search") search: String): Call<ApiResponse>

        @GET("feature-flags")
        fun getFeatureFlags(): Call<ApiResponse>

        @GET("messages/unread-count")
        fun messagesUnreadCount(): Call<ApiResponse>
        @FormUrlEncoded
        @POST("login")
        fun login(@Field("email") username: String, @Field("password") password: String): Call<ApiResponse>

        @GET("apps/{coach_id}/configuration")
        fun getConfiguration(@Path("coach_id") coachId: String): Call<ApiResponse>
    }

    /**
     * Paths are relative to BASE_URL.laravelUrl. Calls go through TokenInterceptor only, none of
     * the main API's interceptors.
     */
    private interface WorkoutApi {
        @GET("clients/{uuid}/programs")
        fun getAssignedProgram(@Path("uuid") uuid: String): Call<ApiResponse>

        /**
         * A null page or perPage is left out of the query.
         */
        @GET("programs/{uuid}/saved-workouts")
        fun getSavedWorkoutList(@Path("uuid") planUUID: String, @Query("page") page: Int?, @Query("per_page") perPage: Int?): Call<ApiResponse>

        @Multipart
        @POST("programs/replicate")
        fun replicateWorkoutProgram(@PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>): Call<ApiResponse>

        /**
         * A null userUUID leaves user_uuid out.
         */
        @GET("programs/{uuid}/edit-check")
        fun reconfirmEditWorkoutProgram(@Path("uuid") planUUID: String, @Query("user_uuid") userUUID: String?): Call<ApiResponse>

        @DELETE("programs/{uuid}")
        fun dellWorkoutPlan(@Path("uuid") planUUID: String): Call<ApiResponse>

        @GET("days/{uuid}")
        fun getSingleWorkoutDay(@Path("uuid") uuid: String): Call<ApiResponse>

        @Multipart
        @POST("logs")
        fun logWorkout(@PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>): Call<ApiResponse>

        @FormUrlEncoded
        @POST("logs/{logid}")
        fun updateLogWorkout(
            @Path("logid") logId: String,
            @Field("workout_uuid") workoutUUID: String,
            @Field("log_date_utc") logDate: String,
            @Field("user_uuid") userUUID: String,
            @Field("app_uuid") appUUID: String,
            @Field("is_coach") isCoach: String,
            @Field("difficulty_level") difficulty: Int,
            @Field("total_time") totalTime: Int,
            @Field("notes") notes: String,
            @Field("exercise_list") exerciseList: String,
        ): Call<ApiResponse>

        @GET("logs/{logid}")
        fun getWorkoutLog(@Path("logid") logId: String, @Query("user_uuid") userUUID: String): Call<ApiResponse>

        @DELETE("logs/{logid}")
        fun removeWorkoutLog(@Path("logid") logId: String, @Query("user_uuid") userUUID: String): Call<ApiResponse>

        /**
         * A null search is left out of the query; the other three are always sent.
         */
        @GET("exercises")
        fun searchExercise(@Query("exercise_uuid") exerciseUUID: String, @Query("page") page: Int, @Query("type") type: String, @Query("search") search: String?): Call<ApiResponse>

        @GET("tags")
        fun getTags(@Query("page") page: Int, @Query("per_page") perPage: Int, @Query("search") search: String?): Call<ApiResponse>
    }

    /**
     * Built on first use and then reused. The default lazy is synchronized, so all threads share
     * one client.
     */
    private val mainApi: MainApi by lazy {
        // Interceptors run in the order they are added. Logging is last, so it shows the request
        // with whatever the other two changed.
        retrofit(BASE_URL.url, HeaderInterceptor(), ApiRequestInterceptor(), logging(ClientLogger())).create(MainApi::class.java)
    }

    private val workoutApi: WorkoutApi by lazy {
        // Same order here: TokenInterceptor changes the request before it is logged.
        retrofit(BASE_URL.laravelUrl, TokenInterceptor(), logging(WorkoutLogger())).create(WorkoutApi::class.java)
    }

    /**
     * At BODY level, every request and answer is handed to the logger with its headers and body.
     */
    private fun logging(logger: HttpLoggingInterceptor.Logger) =
        HttpLoggingInterceptor(logger).setLevel(HttpLoggingInterceptor.Level.BODY)

    private fun retrofit(baseUrl: String, vararg interceptors: Interceptor): Retrofit {
        val client = OkHttpClient.Builder()
        interceptors.forEach { client.addInterceptor(it) }
        // enqueue callbacks are posted here, so ParseResponseCallback and the screens it calls run
        // on the main thread.
        val mainThread = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainThread.post(it) }
            .build()
    }

    /**
     * Each call gets its own ParseResponseCallback and ApiHelper. callback may be null, as with
     * updatePushToken.
     */
    private fun Call<ApiResponse>.send(callback: ApiHelper.ApiRequestCallback?) =
        enqueue(ParseResponseCallback(callback, ApiHelper()))

    /** The plan kinds as the server names them. */
    private fun planType(section: Section) = when (section) {
        // Any other Section goes into the path as its enum name.
        Section.DietPlans -> "dp"
        Section.WorkoutPlans -> "wp"
        Section.SupplementPlans -> "sp"
        else -> section.name
    }

    /**
     * Null is sent as an empty part, never left out. OkHttp adds charset=utf-8 to the type.
     */
    fun toRequestBody(value: String?): RequestBody = (value ?: "").toRequestBody("text/plain".toMediaType())

    /**
     * Renamed for Java, since it compiles to the same signature as toRequestBody(String?) above.
     * Null also becomes an empty part.
     */
    @JvmName("stringToRequestBody")
    fun String?.toRequestBody(): RequestBody = toRequestBody(this)

    /**
     * Lower-cased before the lookup, so "JPG" finds image/jpeg like "jpg". No extension, or an
     * unknown one, gives application/octet-stream.
     */
    fun getMimeType(extension: String?): String =
        extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase()) } ?: "application/octet-stream"

    fun getToken(uuid: String?, callback: ApiHelper.ApiRequestCallback) = mainApi.getToken(uuid ?: "").send(callback)

    fun chatToken(callback: ApiHelper.ApiRequestCallback) = mainApi.chatToken().send(callback)

    fun client(uuid: String, callback: ApiHelper.ApiRequestCallback) = mainApi.client(uuid).send(callback)

    fun coachClients(callback: ApiHelper.ApiRequestCallback) = mainApi.coachClients().send(callback)

    fun clientNutritionLog(uuid: String, callback: ApiHelper.ApiRequestCallback) = mainApi.clientNutritionLog(uuid).send(callback)

    fun clientCheckIns(uuid: String, page: Int, callback: ApiHelper.ApiRequestCallback) =
        mainApi.clientCheckIns(uuid, page).send(callback)

    fun viewCheckIn(uuid: String, callback: ApiHelper.ApiRequestCallback) = mainApi.viewCheckIn(uuid).send(callback)

    fun deleteCheckIn(id: String, callback: ApiHelper.ApiRequestCallback) = mainApi.deleteCheckIn(id).send(callback)

    fun completeCheckIn(uuid: String, callback: ApiHelper.ApiRequestCallback) = mainApi.completeCheckIn(uuid).send(callback)

    fun viewQnA(uuid: String, clientUUID: String, callback: ApiHelper.ApiRequestCallback) =
        mainApi.viewQnA(uuid, clientUUID).send(callback)

    fun viewCheckInForm(uuid: String, callback: ApiHelper.ApiRequestCallback) = mainApi.viewCheckInForm(uuid).send(callback)

    fun viewQnAForm(uuid: String, callback: ApiHelper.ApiRequestCallback) = mainApi.viewQnAForm(uuid).send(callback)

    fun viewDailyCheckInForm(callback: ApiHelper.ApiRequestCallback) = mainApi.viewDailyCheckInForm().send(callback)

    fun getClientProgressPhotos(uuid: String, callback: ApiHelper.ApiRequestCallback) =
        mainApi.getClientProgressPhotos(uuid).send(callback)

    /** parts: the check-in's form fields and its photos ("photos[]" file parts). */
    fun submitCheckIn(parts: HashMap<String, RequestBody>, callback: ApiHelper.ApiRequestCallback) =
        mainApi.submitCheckIn(parts).send(callback)

    fun allNotifications(page: Int, callback: ApiHelper.ApiRequestCallback) = mainApi.allNotifications(page).send(callback)

    /** ids: one notification id, or several joined by commas. */
    fun readNotification(ids: String, callback: ApiHelper.ApiRequestCallback) = mainApi.readNotification(ids).send(callback)

    fun readAllNotificationsNew(callback: ApiHelper.ApiRequestCallback) = mainApi.readAllNotificationsNew().send(callback)

    /**
     * callback may be null; the token is still sent.
     */
    fun updatePushToken(token: String, callback: ApiHelper.ApiRequestCallback?) = mainApi.updatePushToken(token).send(callback)

    fun viewPlan(id: String, section: Section, userUUID: String?, callback: ApiHelper.ApiRequestCallback) =
        mainApi.viewPlan(planType(section), id, userUUID).send(callback)

    fun deletePlan(id: String, title: String, section: Section, callback: ApiHelper.ApiRequestCallback) =
        mainApi.deletePlan(planType(section), id, title).send(callback)

    /** type: "dp", "wp" or "sp"; files: a JSON list of the documents to remove. */
    fun deletePlanDocument(type: String, planId: String, files: String, callback: ApiHelper.ApiRequestCallback) =
        mainApi.deletePlanDocument(type, planId, files).send(callback)

    /** method: e.g. "adddietplan" or "editworkoutplan"; parts: the plan's form fields and files. */
    fun saveEditPlan(method: String, parts: HashMap<String, RequestBody>, callback: ApiHelper.ApiRequestCallback) =
        mainApi.saveEditPlan(method, parts).send(callback)

    fun saveNotes(uuid: String, notes: String, callback: ApiHelper.ApiRequestCallback) = mainApi.saveNotes(uuid, notes).send(callback)

    fun saveCardioNotes(uuid: String, notes: String, callback: ApiHelper.ApiRequestCallback) =
        mainApi.saveCardioNotes(uuid, notes).send(callback)

    /** The time zones a user may pick; read by TimeZoneMapper. */
    suspend fun timeZones(): Response<ApiResponse> = mainApi.timeZones()

    fun updateTimeZone(timezone: String, callback: ApiHelper.ApiRequestCallback) = mainApi.updateTimeZone(timezone).send(callback)

    /** symbol: the water unit's symbol, e.g. "L". */
    fun updateWaterLevelUnit(symbol: String?, callback: ApiHelper.ApiRequestCallback) =
        mainApi.updateWaterLevelUnit(symbol).send(callback)

    fun videoLib(page: Int, search: String, callback: ApiHelper.ApiRequestCallback) = mainApi.videoLib(page, search).send(callback)

    /**
     * With no callback given, each call gets a new FeatureFlaggingCallback.
     */
    fun getFeatureFlags(callback: ApiHelper.ApiRequestCallback = FeatureFlaggingCallback()) = mainApi.getFeatureFlags().send(callback)

    /** data: {"count": the signed-in user's unread chat messages}. */
    fun messagesUnreadCount(callback: ApiHelper.ApiRequestCallback) = mainApi.messagesUnreadCount().send(callback)
    /** Signs in; data is the account (KIOUser) with its user_token. */
    fun login(username: String, password: String, callback: ApiHelper.ApiRequestCallback) =
        mainApi.login(username, password).send(callback)

    /** The coach's app configuration: app_title, main_color, terms_link. */
    fun getConfiguration(coachId: String, callback: ApiHelper.ApiRequestCallback) =
        mainApi.getConfiguration(coachId).send(callback)

    fun getAssignedProgram(uuid: String, callback: ApiHelper.ApiRequestCallback) = workoutApi.getAssignedProgram(uuid).send(callback)

    fun getSavedWorkoutList(planUUID: String, page: Int?, perPage: Int?, callback: ApiHelper.ApiRequestCallback) =
        workoutApi.getSavedWorkoutList(planUUID, page, perPage).send(callback)

    /** params: plan_uuid and, for a client's copy, user_id; null values are left out. */
    fun replicateWorkoutProgram(params: Map<String, RequestBody?>, callback: ApiHelper.ApiRequestCallback) =
        workoutApi.replicateWorkoutProgram(params.filterValues { it != null }.mapValues { it.value!! }).send(callback)

    fun reconfirmEditWorkoutProgram(planUUID: String?, userUUID: String?, callback: ApiHelper.ApiRequestCallback) =
        workoutApi.reconfirmEditWorkoutProgram(planUUID ?: "", userUUID).send(callback)

    fun dellWorkoutPlan(planUUID: String, callback: ApiHelper.ApiRequestCallback) = workoutApi.dellWorkoutPlan(planUUID).send(callback)

    fun getSingleWorkoutDay(uuid: String?, callback: ApiHelper.ApiRequestCallback) =
        workoutApi.getSingleWorkoutDay(uuid ?: "").send(callback)

    fun logWorkout(data: HashMap<String, RequestBody>, callback: ApiHelper.ApiRequestCallback) = workoutApi.logWorkout(data).send(callback)

    /**
     * Unlike logWorkout, this is sent as form fields, not multipart, and every field is required.
     */
    fun updateLogWorkout(
        logId: String, workoutUUID: String, logDate: String, userUUID: String, appUUID: String, isCoach: String,
        difficulty: Int, totalTime: Int, notes: String, exerciseList: String, callback: ApiHelper.ApiRequestCallback,
    ) = workoutApi.updateLogWorkout(logId, workoutUUID, logDate, userUUID, appUUID, isCoach, difficulty, totalTime, notes, exerciseList)
        .send(callback)

    /**
     * Takes userUUID before logId, while the endpoint takes logId first; the call swaps them.
     */
    fun getWorkoutLog(userUUID: String, logId: String, callback: ApiHelper.ApiRequestCallback) =
        workoutApi.getWorkoutLog(logId, userUUID).send(callback)

    /**
     * Same swapped order as getWorkoutLog.
     */
    fun removeWorkoutLog(userUUID: String, logId: String, callback: ApiHelper.ApiRequestCallback) =
        workoutApi.removeWorkoutLog(logId, userUUID).send(callback)

    fun searchExercise(exerciseUUID: String, page: Int, type: String, search: String?, callback: ApiHelper.ApiRequestCallback) =
        workoutApi.searchExercise(exerciseUUID, page, type, search).send(callback)

    fun getTags(page: Int, perPage: Int, search: String?, callback: ApiHelper.ApiRequestCallback) =
        workoutApi.getTags(page, perPage, search).send(callback)
}
