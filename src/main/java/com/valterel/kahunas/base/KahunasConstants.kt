/*
 * Gathers app-wide constants: mostly string keys whose names point to arguments, extras, stored
 * preferences and HTTP headers, plus a few numbers and a calendar getter. Nothing here holds
 * state, and the calendar getter builds a fresh object on each read, so callers share values only
 * by agreeing on these keys.
 */
package com.valterel.kahunas.base

import java.util.Calendar
import java.util.Locale

object KahunasConstants {

    /**
     * Each read calls Calendar.getInstance again, so every caller gets a new Calendar set to the
     * current time in the default time zone, and changes to one never leak into another. The
     * English locale keeps week rules apart from the device locale.
     */
    val calendar: Calendar
        get() = Calendar.getInstance(Locale.ENGLISH)

    /**
     * Const values are inlined at each use, and renaming a value orphans anything already saved or
     * sent under the old string.
     */
    const val DATA_FLAG = "dataFlag"
    const val IS_FROM_SCANNER = "isFromScanner"
    const val TYPE = "type"
    const val TITLE = "title"
    const val API = "API"
    const val TEXT = "text"
    const val EXTRA_VIDEO_URL = "VideoURL"
    /**
     * Both scheme prefixes include the "://" separator, so a prefix check must use the full
     * string.
     */
    const val HTTP_IDENTIFIER = "http://"
    const val HTTPS_IDENTIFIER = "https://"
    const val ShouldOverRideAuthHeader = "shouldOverRideAuthHeader"
    const val AuthUserToken = "auth-user-token"
    const val AUTHORIZATION = "Authorization"
    const val REFER = "Referer"
    const val accountDetactivatedMessage = "account is deactivated"

    const val SelectedUserUUID = "selectedUserUUID"
    const val USER_SELECTED_WORKOUT_PLAN_ID = "selectedWorkoutPlanID"
    const val USER_SELECTED_WORKOUT_PLAN_TITLE = "selectedWorkoutPlanTitle"

    const val ARGUMENT_TARGET_KEY = "target"
    const val ARGUMENT_QUANTITY_KEY = "quantity"
    const val ARGUMENT_UNIT_KEY = "unit"
    const val ARGUMENT_SELECTED_CHECK_IN_DATE_KEY = "selectedCheckInDate"
    const val DELETED_PLAN_RESULT_KEY = "deletedPlanResultKey"
    const val ARGUMENT_KEY = "argument_key"
    const val BUNNY = "BUNNY"
    const val DEVICE = "android"
    const val WORKOUT = "WORKOUT"
    const val LOGSIMPLEPPLAN = "logsimplepplan"
    const val DisableBackButton = "disableBack"

    const val DisabelItemClick = "disabelitemclick"
    const val GLEAP_ACTIVATION_METHOD = "kGleapMethod"
    const val IS_STEPS_CONTAINER_CLICKABLE = "stepContainerIsClickable"
    const val ARG_USER = "user"
    const val DAY_POSITION = "dayPosition"
    const val plan = "plan"
    const val ARG_CHECK_IN = "checkIn"
    const val ARG_QNA = "isQnA"

    const val CURRENT_WORKOUT_DAY = "currentWorkoutDay"
    const val CURRENT_WORKOUT_PLAN = "currentWorkoutPlan"
    const val TOTAL_DAYS_SIZE = "totalDaysSize"
    /**
     * Unlike its neighbours this is a plain val, not const; the value is in milliseconds, so 1000L
     * is one second.
     */
    val SCREEN_TRSANSITION_MILI_SEC = 1000L

    /**
     * The active_ prefix keeps these values apart from CURRENT_WORKOUT_DAY and its siblings, so
     * both sets can share one bundle or store without overwriting each other.
     */
    const val ACTIVE_CURRENTWORKOUTDAY = "active_currentworkoutday"
    const val ACTIVE_CURRENTWORKOUTPLAN = "active_currentworkoutplan"
    const val ACTIVE_DAY_POSITION = "active_dayPosition"
    const val ACTIVE_IS_SIMPLE_PLAN = "active_is_simple_plan"
    const val ACTIVE_TOTAL_DAYS_SIZE = "active_totalDaysSize"
    /**
     * Same string as LOGSIMPLEPPLAN, so both names address one key.
     */
    const val LogsSimplePlan = "logsimplepplan"
    const val WORKOUT_LOG_PENDING_INTENT = "workoutLogPendingIntent"

    const val RESUMING_FROM_NOTIFICATION = "resumingFromNotification"
    const val MAIN_CALENDAR_LOGGED_WORKOUT = "workoutLogFromMainCalendar"
    const val NAVIGATE_TO_LOG_WORKOUT = "navigateToLogWorkout"
    const val NAVIGATE_TO_EDIT_LOG_WORKOUT = "navigateToEditLogWorkout"
    const val SHOW_HEADER = "showheader"
    const val isQnAForm ="isQnAForm"
    const val PlansSection = "plansSection"
    const val Showdropdown = "showdropdown"
    const val NAVIGATE_TO_WORKOUT_PROGRAM = "navigateToProgram"

    const val MENU_CLICKED = "menu_clicked"
    const val LAST_KNOWN_VERSION = "lastKnownVersion"
    const val FLEXIBLE_UPDATE_TIME_STAMP = "flexibleUpdateTimeStamp"
    /**
     * Its value differs from TOTAL_DAYS_SIZE, so the two are separate keys despite their similar
     * names.
     */
    const val WORKOUT_TOTAL_DAYS_SIZE = "totalDaysSizeKey"
    const val WORKOUT_CURRENT_DAY_POSITION = "currentDayPositionKey"
    const val WORKOUT_NEXT_DAY_KEY = "preparedDay"
    const val REFRESH_HOME_PAGE = "showRefreshHomePage"

    const val BackstackBundle = "backstackbundle"
    const val IS_FIRST_OPEN_FOR_CURRENT_USER = "is_first_open_for_current_user"
    const val IS_APP_TUTORIAL_SHOWN = "isAppTutorialShown"
    const val HISTORY_PERMISSION_GRANTED = "historyPermissionGranted"
    const val IS_HEALTH_CONNECT_DIALOG_SHOWN = "isHealthConnectDialogShown"

    const val HEALTH_DATA = "healthData"
    const val WEEKLY_CHECK_IN_MISSED_DATE = "weeklyCheckInMissedDate"
    const val CheckInForm = "checkInForm"
    /**
     * Same string as ARG_USER, so both names read and write one key.
     */
    const val USER = "user"
    const val dailyCheckInSelectedDate = "dailyCheckInSelectedDate"
    const val isDailyCheckIn = "isDailyCheckIn"



    const val EDIT_CHECK_IN_TIME = "edit_checkin_time"
    const val EDIT_CHECK_IN_UUID = "edit_checkin_uuid"

    /**
     * A class name held as text is not checked by the compiler, so renaming or moving that
     * activity will not update it.
     */
    const val APP_ENTRY_POINT_PATH = "com.valterel.kahunasDraft.MainActivity"

    // tracking steps param
    const val STEPS_POSITIONS = "stepsPosition"
    const val WATER_TRACKER_POSITIONS = "waterTrackerPosition"
    const val WEIGHT_POSITION = "weightPosition"

    const val IMAGE_COMPRESSION_LEVEL = 65
    const val CHECK_IN_FIELD_PHOTOS = "photos"
    const val CHECK_IN_FIELD_VIDEOS = "videos"
    const val CHECK_IN_FIELD_THUMB_PHOTOS = "thumbPhotos"

    const val WORKOUT_CALENDAR_EVENT = "workoutcalendarevent"

    const val WORKOUT_LOG = "workoutLog"
    const val WORKOUT_NAVIGATE_TO = "workoutNavigateTo"
    const val DELETED_PLAN = "deletedPlanResult"
    const val PLAN_UUID = "planuuid"

}
