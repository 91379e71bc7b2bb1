/*
 * Wraps a single private SharedPreferences file, named after the app package, behind typed save
 * and read helpers, and keeps process-wide settings in companion fields. Call initialize first:
 * the preferences wrapper is lateinit, so any read or write before then throws. A "view as client"
 * mode is keyed by the stored UUID under "kViewAsClientUUID". While that UUID is non-empty, the
 * current-user, update and trainer lookups switch to the visited client's record.
 * startViewAsClient sets the mode, and stopViewAsClient and logoutUser clear it. User records go
 * through Koin-injected use cases, while lists and widget positions are stored as Gson JSON
 * strings.
 */
package com.valterel.kahunas.supportingFiles

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Debug
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import com.valterel.kahunas.base.KahunasWorkManagerHelper
import com.valterel.kahunas.base.common.sharedprefs.SharedPrefsUtil
import com.valterel.kahunas.dashaboard.util.WidgetPosition
import com.valterel.kahunas.data.business.GetCurrentUserUseCase
import com.valterel.kahunas.data.business.GetVisitedUserUseCase
import com.valterel.kahunas.data.business.RemoveCurrentUserUseCase
import com.valterel.kahunas.data.business.RemoveVisitedClientUseCase
import com.valterel.kahunas.data.business.SaveCurrentUserUseCase
import com.valterel.kahunas.data.business.SetVisitedClientUseCase
import com.valterel.kahunas.data.healthconnect.GoogleHealthConnectSynchronizeDataUI
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.wearables.WearableConstants
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.gleap.Gleap
import java.lang.reflect.Type
import java.time.Duration
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.Instant
import org.koin.java.KoinJavaComponent.inject

/**
 * Instances keep only constant keys and lazily injected use cases. The preferences wrapper and
 * flags live in the companion, so every instance reads and writes the same stored data.
 */
class DataManager {



    companion object {
        lateinit var sharedPrefsUtil: SharedPrefsUtil
        /**
         * Kotlin's default lazy mode is synchronized, so concurrent first access still builds a
         * single instance.
         */
        val shared: DataManager by lazy { DataManager() }
        var applicationContext: Context? = null
        /**
         * Cleared by logoutUser and passed as the client token by startViewAsClient when useOldApi
         * is set.
         */
        var authKey: String = ""
        var fcmToken: String = ""
        var app_version: String = ""
        var useNewChat: Boolean = true
        var enableGroupChat: Boolean = false
        var enableCheckInReply: Boolean = false
        var isDevMode: Boolean = false
        var isDebuggable: Boolean = false
        var useOldApi = false
        var useOldAPINutrition = false
        var googleHealthConnectPermissions: Set<String> = emptySet()
        /**
         * The JvmName annotations give Java callers distinct names, because the plain names would
         * clash with the property accessors isDebuggable() and setFcmToken(String).
         */
        @JvmName("isDebuggableNow") fun isDebuggable() = isDebuggable
        @JvmName("saveFcmToken") fun setFcmToken(token: String) { fcmToken = token }
    }

    /**
     * Must run before any preference access; it also fills app_version and the Health Connect
     * permission set once per process.
     */
    fun initialize(context: Application) {
        applicationContext = context
        sharedPrefsUtil = SharedPrefsUtil(context.getSharedPreferences(context.packageName,
            Context.MODE_PRIVATE))
        // This reflects only whether a debugger is attached or awaited at this moment, not the
        // build type, and it is not re-checked later.
        isDebuggable = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        val manager = context.packageManager
        val info = if (manager != null) manager.getPackageInfo(context.packageName, 0) else null
        app_version = info?.versionName ?: ""
        googleHealthConnectPermissions = getGoogleHealthConnectPermissions()
    }

    fun saveLong(key: String, value: Long) {
        sharedPrefsUtil.save(key, value)
    }

    fun getLong(key: String): Long {
        // A key that was never saved reads as 0L.
        return sharedPrefsUtil.getLongData(key, 0L)
    }

    fun saveBoolean(key: String, value: Boolean) {
        sharedPrefsUtil.save(key, value)
    }

    fun getBoolean(key: String) : Boolean {
        return sharedPrefsUtil.getBoolean(key, false)
    }

    fun healthDataSynced() {
        // Stores midnight of the current local day rather than the sync moment. For example, a
        // sync at 23:00 is recorded as 00:00 that day.
        val date = DateTime.now().withTimeAtStartOfDay()
        sharedPrefsUtil.save("healthData", date.toString())
    }

    fun getLastHealthDataSyncTime(): Instant? {
        val isoDate = sharedPrefsUtil.getString("healthData", "")
        // Returns null when nothing was stored; otherwise the ISO text written by healthDataSynced
        // is parsed back into a Joda Instant.
        return if (isoDate.isNullOrEmpty()) null
        else Instant.parse(isoDate)
    }
    @get:JvmName("lastHealthDataSyncTime") val lastHealthDataSyncTime: Instant? get() = getLastHealthDataSyncTime()

    fun isDataSyncedInLast24Hours(): Boolean {
        val isoDate = sharedPrefsUtil.getString("healthData", "")
        return if (isoDate.isNullOrBlank()) false
        else {
            val instant = Instant.parse(isoDate)
            val now = Instant.now()
            // The java.time Duration is converted to 86,400,000 ms because Joda's Instant.minus
            // takes a millisecond count.
            val lastSyncedInstant = now.minus(Duration.of(24, ChronoUnit.HOURS).toMillis())
            // The window includes the cutoff and excludes now, and the stored value is a midnight.
            // So a sync at 23:00 checked at 10:00 the next day is 34 hours old and yields false,
            // and a stored time after now also yields false.
            !instant.isBefore(lastSyncedInstant) && instant.isBefore(now)
        }
    }

    fun updateUseNewChat(isNewChat: Boolean) {
        // The in-memory flag defaults to true, while getUseNewChat falls back to false when
        // nothing is persisted.
        useNewChat = isNewChat
        sharedPrefsUtil.save("useNewChat", isNewChat)
    }

    fun saveCurrentUserCredentials(username: String, password: String) {
        // Records the username as the last one used and stores the password under "kUser:" plus
        // the username, which getCurrentUserCredentials reads back.
        saveLastUsername(username)
        sharedPrefsUtil.save("kUser:$username", password)
    }

    fun getUseNewChat(): Boolean = sharedPrefsUtil.getBoolean("useNewChat", false)

    fun getCurrentUserCredentials(username: String): String? = sharedPrefsUtil.getString("kUser:$username")

    fun saveLastUsername(username: String) = sharedPrefsUtil.save("kLastUsername", username)

    fun getGoogleHealthConnectPermissions(): Set<String> {
        return WearableConstants.GOOGLE_HEALTH_CONNECT_PERMISSIONS + WearableConstants.SENSORS_PERMISSIONS
    }

    fun getLastUsername(): String? = sharedPrefsUtil.getString("kLastUsername")

    val saveCurrentUserUseCase by inject<SaveCurrentUserUseCase>(SaveCurrentUserUseCase::class.java)
    val getVisitedUserUseCase by inject<GetVisitedUserUseCase>(GetVisitedUserUseCase::class.java)
    val getCurrentUserUseCase by inject<GetCurrentUserUseCase>(GetCurrentUserUseCase::class.java)
    val setVisitedClientUseCase by inject<SetVisitedClientUseCase>(SetVisitedClientUseCase::class.java)
    val removeVisitedClientUseCase by inject<RemoveVisitedClientUseCase>(RemoveVisitedClientUseCase::class.java)
    val removeCurrentUserUseCase by inject<RemoveCurrentUserUseCase>(RemoveCurrentUserUseCase::class.java)

    fun getCurrentUser(): KIOUser? {
        // Whenever a view-as-client UUID is stored, callers get the visited client's record
        // instead of the logged-in user's.
        return if (shouldGiveVisitedClientUser()) getVisitedUserUseCase.invoke() else getCurrentUserUseCase()
    }
    @get:JvmName("currentUser") val currentUser: KIOUser? get() = getCurrentUser()
    /**
     * Writes go to the same record that getCurrentUser would return at this moment.
     */
    fun updateUser(user: KIOUser) = if (shouldGiveVisitedClientUser()) saveVisitedClientProfile(user) else saveCurrentUserUseCase(user)
    val clientUUID: String? get() = getCurrentUser()?.uuid
    /**
     * In view-as-client mode this is the UUID from the non-visited user record; outside that mode
     * it is null.
     */
    val trainerUUID: String? get() = if (shouldGiveVisitedClientUser()) getCurrentUserUseCase()?.uuid else null
    val clientTempUUID: String? get() = getViewAsClientUUID()

    fun saveSelectedWorkoutPlan(planTitle: String?, planId: String?, userUUID: String?) {
        // A null userUUID becomes the literal suffix "null" through string templating, and a null
        // title or id is stored as an empty string.
        shared.saveString(planTitle ?: "", "selectedWorkoutPlanTitle$userUUID")
        shared.saveString(planId ?: "", "selectedWorkoutPlan$userUUID")
    }

    fun updateToken(token: String) {
        // The token is only written outside view-as-client mode, so the record changed is never
        // the visited client's.
        if (shouldGiveVisitedClientUser().not()) {
            getCurrentUser()?.let { currentUser ->
                currentUser.user_token = token
                saveCurrentUserUseCase(currentUser)
            }
        }
    }

    fun logoutUser() {
        // stopViewAsClient runs first, so currentUserKey() below is computed after the
        // view-as-client UUID has been removed. removeAll then clears every key in the file,
        // including saved credentials, timers and widget positions.
        stopViewAsClient()
        sharedPrefsUtil.remove(currentUserKey())
        removeVisitedClientUseCase()
        removeCurrentUserUseCase()
        authKey = ""
        sharedPrefsUtil.removeAll()
        Gleap.getInstance().clearIdentity()

        // The workers are cancelled only if initialize stored a context.
        applicationContext?.let {
            KahunasWorkManagerHelper.cancelWeeklyCheckinWorker(it.applicationContext)
            KahunasWorkManagerHelper.cancelDailyHabitWorker(it.applicationContext)
        }
    }

    /**
     * Takes the value first and the key second, the reverse of saveLong and saveInt.
     */
    fun saveString(json: String, key: String) = sharedPrefsUtil.save(key, json)

    /**
     * This overload takes (flag, key) and is told apart from saveBoolean(key, value) by parameter
     * types; mixing up the order still compiles if a String and a Boolean are swapped in a call
     * that matches the other overload.
     */
    fun saveBoolean(flag: Boolean, key: String) = sharedPrefsUtil.save(key, flag)

    fun getSavedString(key: String) = sharedPrefsUtil.getString(key)

    fun saveInt(key: String, value: Int) = sharedPrefsUtil.save(key, value)

    fun getBoolean(key: String, defaultValue: Boolean) = sharedPrefsUtil.getBoolean(key, defaultValue)

    fun getSavedInt(key: String) = sharedPrefsUtil.getInt(key)

    fun deleteSavedString(key: String) = sharedPrefsUtil.remove(key)
    fun deleteSavedBoolean(key: String) = sharedPrefsUtil.remove(key)
    fun deleteSavedStringCommit(key: String) {
        sharedPrefsUtil.remove(key)
    }

    fun deleteSavedKeyWithCommit(key: String) = sharedPrefsUtil.removeWithCommit(key)


    fun saveStringArray(array: ArrayList<String>, key: String) {
        // Stored as a string set, so duplicates and order are lost. ["a","b","a"] reads back as
        // two entries in unspecified order.
        sharedPrefsUtil.save(key, array.toSet())
    }

    fun getSavedStringArray(key: String): ArrayList<String> {
        // A missing set yields an empty list.
        return ArrayList(sharedPrefsUtil.getStringSet(key) ?: setOf())
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags. A click opens the URL
     * with ACTION_VIEW, and nothing happens when either the span URL or the context is null.
     */
    fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan?, context: Context?) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                span?.url?.let { url ->
                    context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    fun shouldGiveVisitedClientUser(): Boolean {
        val uuidText = getViewAsClientUUID()
        // True only when the stored UUID is non-null and non-empty.
        return if (uuidText?.isNotEmpty() == true) true else false
    }

    fun currentUserKey(): String {
        val uuidText = getViewAsClientUUID()
        return if (uuidText?.isNotEmpty() == true) {
            "kCurrentUserViewAsClient"
        }
        else {
            "kCurrentUser"
        }
    }

    // With the old API the coach's own auth key is reused; otherwise a token for the client is requested first.
    fun startViewAsClient(user: KIOUser, completion: (String?) -> Unit) {
        if (useOldApi) {
            moveToViewAsClient(user, authKey)
            completion(null)
            return
        }
        // The request uses the client's uuid. On each path the completion receives null for
        // success or a message for failure.
        ApiClient.getToken(user.uuid, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // When the response has no "token" string, the completion gets the failure text.
                response?.data?.asJsonObject?.get("token")?.asString?.let { token ->
                    moveToViewAsClient(user, token)
                    completion(null)
                } ?: completion("Unable to get client's token")
            }
            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                // Falls back to the same text used when the response lacks a token.
                completion(message ?: "Unable to get client's token")
            }
        })
    }

    fun saveVisitedClientProfile(user: KIOUser) {
        setVisitedClientUseCase(user)
    }

    fun moveToViewAsClient(user: KIOUser, token: String) {
        // A null uuid means no view-as-client key is saved, so shouldGiveVisitedClientUser stays
        // false even though the visited profile is stored below.
        user.uuid?.let { uuid ->
            sharedPrefsUtil.save("kViewAsClientUUID", uuid)
        }
        // The passed object itself is changed: its token and company are overwritten before it is
        // saved as the visited client.
        user.user_token = token
        user.company = "User"

        saveVisitedClientProfile(user)
    }

    fun stopViewAsClient() {
        // Removes both preference keys, then the use-case copy, so getCurrentUser falls back to
        // the logged-in user.
        sharedPrefsUtil.remove("kViewAsClientUUID")
        sharedPrefsUtil.remove("kCurrentUserViewAsClient")
        removeVisitedClientUseCase.invoke()
    }

    fun getViewAsClientUUID(): String? = sharedPrefsUtil.getString("kViewAsClientUUID")
    @get:JvmName("viewAsClientUUID") val viewAsClientUUID: String? get() = getViewAsClientUUID()

    private val KG = "kg"
    fun setWeightUnit(unit: String) = sharedPrefsUtil.save("selectedWeightUnit", unit)

    /**
     * Returns "kg" when no unit was chosen.
     */
    fun getWeightUnit() = sharedPrefsUtil.getString("selectedWeightUnit", KG)


    fun saveClientGoalCountdown(countdownDate: String) = sharedPrefsUtil.save("clientgoalcountdown", countdownDate)

    fun getClientGoalCountdown() = sharedPrefsUtil.getString("clientgoalcountdown", "")
    @get:JvmName("clientGoalCountdown") val clientGoalCountdown: String? get() = getClientGoalCountdown()

    fun hasCustomSectionsList() = sharedPrefsUtil.contains("clientsectionlist")

    private val KEY_SECTION_LIST = "clientsectionlist"
    private val KEY_SECTION_LIST_VISIBILITY = "clientsectionlistvisibility"
    fun saveSectionsList(sectionsArray: ArrayList<Section>?) {
        // A null list is ignored and leaves the previous values in place.
        sectionsArray?.let {
            // Visibility is kept under a second key as a parallel Boolean list by position, so
            // sections [A visible, B hidden] also produce "[true,false]".
            val visibilityList: ArrayList<Boolean> = arrayListOf()

            sectionsArray.forEach {section ->
                visibilityList.add(section.isVisible)
            }

            val json = Gson().toJson(sectionsArray)
            val jsonVisibility = Gson().toJson(visibilityList)
            sharedPrefsUtil.save(KEY_SECTION_LIST, json)
            sharedPrefsUtil.save(KEY_SECTION_LIST_VISIBILITY, jsonVisibility)
        }
    }

    fun getSectionsList(): ArrayList<Section> {
        val gson = Gson()
        val json = sharedPrefsUtil.getString(KEY_SECTION_LIST, "")
        val jsonVisibility = sharedPrefsUtil.getString(KEY_SECTION_LIST_VISIBILITY, "")
        var sectionList: ArrayList<Section> = ArrayList()
        var visibilityList: ArrayList<Boolean> = ArrayList()

        if (!json.isNullOrEmpty()) {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<Section> that
            // erasure would otherwise drop, so Gson can build Section elements.
            val type = object : TypeToken<ArrayList<Section>>() {}.type
            if (type != null) {
                sectionList = gson.fromJson(json, type)
            }
        }

        if (!jsonVisibility.isNullOrEmpty()) {
            val type = object : TypeToken<ArrayList<Boolean>>() {}.type
            if (type != null) {
                visibilityList = gson.fromJson(jsonVisibility, type)
            }

            // Visibility is applied by index: the i-th Boolean sets the i-th section.
            // saveSectionsList writes both lists from the same array.
            sectionList.forEachIndexed { index, section ->
                section.isVisible = visibilityList[index]
            }
        }
        return sectionList
    }

    private val KEY_APP_VERSION_CODE = "appversioncode"
    fun saveAppVersionCode(versionCode: Int) = sharedPrefsUtil.save(KEY_APP_VERSION_CODE, versionCode)

    /**
     * -1 means no version code has been saved.
     */
    fun getAppVersionCode() = sharedPrefsUtil.getInt(KEY_APP_VERSION_CODE, -1)

    private val KEY_DEV_MODE_USER_UUID = "devmodeuuid"
    fun saveDevModeUserUUID(uuid: String) = sharedPrefsUtil.save(KEY_DEV_MODE_USER_UUID, uuid)

    private val KEY_DEV_MODE_USER_TYPE = "devmodeusertype"
    fun saveDevModeUserType(userType: String) = sharedPrefsUtil.save(KEY_DEV_MODE_USER_TYPE, userType)

    fun getDevModeUUID() = sharedPrefsUtil.getString(KEY_DEV_MODE_USER_UUID)
    fun getDevModeUserType() = sharedPrefsUtil.getString(KEY_DEV_MODE_USER_TYPE)

    private val KEY_LAST_TIMER_SAVED_VALUE = "com.valterel.kahunas.timer.last.key"

    fun saveLastTimerValue(time: String) = sharedPrefsUtil.save(KEY_LAST_TIMER_SAVED_VALUE, time)

    fun getSavedTimerValue() = sharedPrefsUtil.getString(KEY_LAST_TIMER_SAVED_VALUE, "")

    private val KEY_LAST_REST_SAVED_VALUE = "com.valterel.kahunas.rest.timer.last.key"

    fun saveLastRestTimerValue(time: String) = sharedPrefsUtil.save(KEY_LAST_REST_SAVED_VALUE, time)

    fun getLastRestTimerValue() = sharedPrefsUtil.getString(KEY_LAST_REST_SAVED_VALUE, "")

    private val KEY_SAVED_REST_SPINNER_INDEX = "com.valterel.kahunas.rest.timer.value.key"

    fun saveDefaultRestTimerValue(index: Int) = sharedPrefsUtil.save(KEY_SAVED_REST_SPINNER_INDEX, index)

    /**
     * Index 2 is the default when nothing was saved.
     */
    fun getDefaultRestTimerValue() = sharedPrefsUtil.getInt(KEY_SAVED_REST_SPINNER_INDEX, 2)

    private val KEY_SAVED_REST_SPINNER_CUSTOM_SELECTED_VALUE = "com.valterel.kahunas.rest.timer.custom.key"

    fun saveRestTimerCutomSelectedValue(index: Int) = sharedPrefsUtil.save(KEY_SAVED_REST_SPINNER_CUSTOM_SELECTED_VALUE, index)

    /**
     * 24 is the default when nothing was saved.
     */
    fun getRestTimerCustomSelectedValue() = sharedPrefsUtil.getInt(KEY_SAVED_REST_SPINNER_CUSTOM_SELECTED_VALUE, 24)

    private val KEY_SAVED_REST_SPINNER_VALUE = "com.valterel.kahunas.rest.timer.default.value.key"

    fun saveRestTimerValue(value: String) = sharedPrefsUtil.save(KEY_SAVED_REST_SPINNER_VALUE, value)

    /**
     * "2:00" is used until a value is saved.
     */
    fun getRestTimerValue() = sharedPrefsUtil.getString(KEY_SAVED_REST_SPINNER_VALUE, "2:00")

    fun clearLogWorkoutTimerValue() {
        // Resets the override switch, the on-save timer value and the timer-only flag. The
        // rest-timer and notification switches are left unchanged.
        saveOverrideRestTimerSwitchStatus(false)
        saveLogWorkOutOnSaveTimerValue("0")
        saveIsTimerOnly(false)
    }

    private val KEY_LOG_WORKOUT_ON_SAVE_TIMER_VALUE = "com.valterel.kahunas.workout.log.timer.value.key"

    fun saveLogWorkOutOnSaveTimerValue(value: String) = sharedPrefsUtil.save(KEY_LOG_WORKOUT_ON_SAVE_TIMER_VALUE, value)

    fun getLogWorkOutOnSaveTimerValue() = sharedPrefsUtil.getString(KEY_LOG_WORKOUT_ON_SAVE_TIMER_VALUE)

    private val KEY_LOG_WORKOUT_REST_TIMER_SWITCH = "com.valterel.kahunas.workout.log.rest.timer.switch"

    fun saveRestTimerSwitchStatus(isChecked: Boolean) = sharedPrefsUtil.save(KEY_LOG_WORKOUT_REST_TIMER_SWITCH, isChecked)

    fun getRestTimerSwitchStatus() = sharedPrefsUtil.getBoolean(KEY_LOG_WORKOUT_REST_TIMER_SWITCH, true)

    private val KEY_LOG_WORKOUT_REST_TIMER_OVERRIDE_SWITCH = "com.valterel.kahunas.workout.log.rest.timer.override.switch"

    /**
     * A null status is stored as false.
     */
    fun saveOverrideRestTimerSwitchStatus(isChecked: Boolean?) = sharedPrefsUtil.save(KEY_LOG_WORKOUT_REST_TIMER_OVERRIDE_SWITCH, isChecked ?: false)

    fun getOverrideRestTimerSwitchStatus() = sharedPrefsUtil.getBoolean(KEY_LOG_WORKOUT_REST_TIMER_OVERRIDE_SWITCH, false)

    private val KEY_LOG_WORKOUT_TIMER_ONLY_SWITCH = "com.valterel.kahunas.workout.log.timer.only.value.key"

    fun saveIsTimerOnly(isTimerOnly: Boolean) = sharedPrefsUtil.save(KEY_LOG_WORKOUT_TIMER_ONLY_SWITCH, isTimerOnly)

    fun getIsTimerOnly() = sharedPrefsUtil.getBoolean(KEY_LOG_WORKOUT_TIMER_ONLY_SWITCH, false)

    fun saveNotificationRestTimerSwitchStatus(isChecked: Boolean) = sharedPrefsUtil.save("com.valterel.kahunas.workout.log.rest.timer.notification.switch", isChecked)

    fun getNotificationRestTimerSwitchStatus() = sharedPrefsUtil.getBoolean("com.valterel.kahunas.workout.log.rest.timer.notification.switch", true)

    private val KEY_COMPRESSED_FILES = "cfileslist"
    fun saveCompressedFilesData(file: String) {
        // Reads the whole stored list, appends one name and rewrites the JSON. Duplicates are
        // kept, so ["a"] plus "b" becomes ["a","b"].
        val files = getCompressedFilesData()
        val arrayOfFiles: ArrayList<String> = arrayListOf()
        files?.let {
            arrayOfFiles.addAll(files)
        }
        arrayOfFiles.add(file)
        val json = Gson().toJson(arrayOfFiles)
        sharedPrefsUtil.save(KEY_COMPRESSED_FILES, json)
    }

    fun getCompressedFilesData(): ArrayList<String>? {
        val json = sharedPrefsUtil.getString(KEY_COMPRESSED_FILES)
        // Yields null when the stored string is null; otherwise the JSON array is parsed into a
        // list.
        return json?.let {
            val type: Type = object : TypeToken<ArrayList<String>>() {}.type
            val gson = Gson()
            gson.fromJson<ArrayList<String>>(json, type)
        }
    }
    @get:JvmName("compressedFilesData") val compressedFilesData: ArrayList<String>? get() = getCompressedFilesData()

    fun getExerciseTimerStatus(key: String?): Boolean = if (key.isNullOrEmpty()) false else sharedPrefsUtil.getBoolean(key, false)

    fun addGoogleFitFieldsForSynchronization(synchronizeData: List<Pair<GoogleHealthConnectSynchronizeDataUI, Boolean>>) {
        // Only the names are saved, and the Boolean in each pair is ignored. The new set replaces
        // the previous one.
        val fieldsNamesForSynchronization = synchronizeData.map { (data, _) -> data.name }.toSet()

        sharedPrefsUtil.save(KEY_GOOGLE_FIT_FIELDS_FOR_SYNCHRONIZATION, fieldsNamesForSynchronization)
    }

    fun getGoogleFitFieldsForSynchronization(): Set<GoogleHealthConnectSynchronizeDataUI>? =
        sharedPrefsUtil.getStringSet(KEY_GOOGLE_FIT_FIELDS_FOR_SYNCHRONIZATION)?.mapNotNull { fieldName ->
            GoogleHealthConnectSynchronizeDataUI.from(fieldName)
        }?.toSet()

    /**
     * These keys are declared below the methods that use them. As instance properties they are
     * initialised during construction, before any method can run.
     */
    private val KEY_EMAILS_OF_ALL_USERS = "email_addresses_of_all_authorized_users"
    private val KEY_GOOGLE_FIT_FIELDS_FOR_SYNCHRONIZATION = "google_fit_fields_for_synchronization"

    fun getEmailsOfAppUsers(): Set<String>? = sharedPrefsUtil.getStringSet(KEY_EMAILS_OF_ALL_USERS, emptySet())

    fun addLoggedUserEmailToAppUsers(username: String) {
        val emails = getEmailsOfAppUsers()
        // The set is rewritten only when the username is new and the stored set is non-null.
        if (emails != null && !emails.contains(username)) {
            val emailsToSave = emails + username
            sharedPrefsUtil.save(KEY_EMAILS_OF_ALL_USERS, emailsToSave)
        }
    }

    private val KEY_WEIGHT_POSITION = "weightPosition"
    private val KEY_WATER_TRACKER_POSITION = "waterTrackerPosition"
    private val KEY_STEPS_POSITION = "stepsPosition"
    fun saveWidgetPosition(weightPosition: WidgetPosition, waterTrackerPosition: WidgetPosition, stepsPosition: WidgetPosition) {
        val gson = Gson()
        // Each position is stored under its own key as JSON; getWidgetPosition reads one key at a
        // time.
        sharedPrefsUtil.save(KEY_WEIGHT_POSITION, gson.toJson(weightPosition))
        sharedPrefsUtil.save(KEY_WATER_TRACKER_POSITION, gson.toJson(waterTrackerPosition))
        sharedPrefsUtil.save(KEY_STEPS_POSITION, gson.toJson(stepsPosition))
    }

    fun getWidgetPosition(key: String, position: WidgetPosition): WidgetPosition {
        return try {
            val gson = Gson()
            val json = sharedPrefsUtil.getString(key)
            // A key that was never saved makes Gson return null, so the !! throws and the caller's
            // default is returned. Malformed JSON falls back the same way.
            gson.fromJson(json, WidgetPosition::class.java)!!
        } catch (e: Exception) {
            e.printStackTrace()
            position
        }
    }

    fun prefsContainsString(key: String): Boolean {
        return sharedPrefsUtil.contains(key)
    }

    fun removeSavedString(key: String) {
        sharedPrefsUtil.remove(key)
    }

    fun isMicroNutrientsEnabled(): Boolean {
        // The early returns exit the function: a value of 1 gives true, and any other value, a
        // missing field or no user gives false.
        return getCurrentUser()?.show_micronutrients?.let {
            return it == 1
        } ?: run {
            return false
        }
    }

    private val KEY_FLEXIBLE_UPDATE_TIMESTAMP = "flexibleUpdateTimeStamp"

    fun saveFlexibleUpdateCancelTimeStamp() {
        // Records the wall-clock time of the cancel in milliseconds, which
        // shouldRemindUserAboutFlexibleUpdate reads back.
        val milliseconds = System.currentTimeMillis()
        sharedPrefsUtil.save(KEY_FLEXIBLE_UPDATE_TIMESTAMP, milliseconds)
    }

    fun shouldRemindUserAboutFlexibleUpdate(): Boolean {
        val millisecondsRaw = sharedPrefsUtil.getLongData(KEY_FLEXIBLE_UPDATE_TIMESTAMP, 0L)
        val currentMilliseconds = System.currentTimeMillis()
        val threeDaysInMilliseconds = TimeUnit.DAYS.toMillis(3)

        // True when no cancel was ever saved (0) or at least 259,200,000 ms have passed. A cancel
        // two days ago yields false, and one three days ago yields true.
        return if (millisecondsRaw == 0L || ((currentMilliseconds - millisecondsRaw) >= threeDaysInMilliseconds)) true
        else false
    }

    private val KEY_LOG_WORKOUT_CURRENT_WORKOUT = "LogWorkoutNew.currentWorkout"

    fun isWorkoutInProgress(): Boolean {
        val currentWorkoutJson = getSavedString(KEY_LOG_WORKOUT_CURRENT_WORKOUT)
        // Any non-empty string saved under the current-workout key counts as a workout in
        // progress.
        return currentWorkoutJson.isNullOrEmpty().not()
    }
    @get:JvmName("workoutInProgress") val isWorkoutInProgress: Boolean get() = isWorkoutInProgress()

    fun isExerciseLibraryEnabled(): Boolean {
        // Compared with the string "1"; a missing user or field yields false.
        return getCurrentUser()?.allow_exercises == "1"
    }

}
