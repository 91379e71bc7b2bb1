/*
 * Turns push payloads and stored notification records into one model, then routes the user to the
 * screen that matches the notification's type. initWithPush maps a JSON payload's category onto a
 * type and the ids that screen needs. performAction then opens that target, or, while viewing the
 * app as a client, shows an alert for every type except the two chat types. The alert's switch
 * path clears client-view and workout-timer state in DataManager, launches CoachActivity and still
 * opens the target. Routing reads DataManager.shared, so the current user and view-as-client
 * fields decide the outcome at the moment these methods run.
 */
package com.valterel.kahunas.remoteMessages

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.activity.ChannelListActivity
import com.valterel.kahunas.chat.newChat.data.ChatNavType
import com.valterel.kahunas.coach.CoachActivity
import com.valterel.kahunas.extensions.finishIfViewAsClient
import com.valterel.kahunas.logWorkout.LogWorkoutViewModel
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchServiceUtils
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.localNotificaitons.LocalNotificationsHelper
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.newModels.KIOWorkoutLogHistory
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutProviderNew
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutViewModelNew
import com.google.gson.Gson
import java.util.Locale

data class KIONotification(
    var notification_id: String? = null,
    var username: String? = null,
    var message: String? = null,
    var type_uuid : String? = null,
    var status: String? = null,
    var sender_uuid : String? = null,
    var receiver_uuid : String? = null,
    var created_on : String? = null,
    var type : String? = null,
    var redirectid: String? = null,
    var channelCid: String = "",
    var userUUID: String = ""
) {
    companion object {
        /**
         * Builds a notification from the raw data string of a push; a category that matches no
         * branch returns an instance whose type is still null.
         */
        fun initWithPush(dataString: String): KIONotification {
            val gson = Gson()
            // Gson reads the payload into a generic map and the cast to String values is
            // unchecked, so the payload is expected to carry each field as a JSON string.
            val dict: Map<String, String> = gson.fromJson(dataString, Map::class.java) as Map<String, String>

            val notification = KIONotification()
            // The category is lowercased with Locale.ROOT, so payload casing does not matter as
            // long as the RemoteMessageCategory values are lowercase; a missing category gives
            // null and falls through every branch.
            val categoryValue = dict[RemoteMessageData.CATEGORY.value]?.lowercase(Locale.ROOT)

            when (categoryValue) {
                RemoteMessageCategory.CHAT.value -> {
                    notification.type = NotificationType.ChatNew.value
                    // channelCid and userUUID are non-null, and toString on a missing key yields
                    // the text "null" rather than an empty string.
                    notification.channelCid = dict["channel_id"].toString()
                    notification.userUUID = dict["userid"].toString()
                }
                RemoteMessageCategory.CHECK_IN.value -> {
                    notification.type = NotificationType.CheckIn.value
                    notification.sender_uuid = dict["userid"]
                    notification.redirectid = dict["checkinid"]
                }
                RemoteMessageCategory.DIET_PLAN.value -> {
                    notification.type = NotificationType.DietPlan.value
                    notification.redirectid = dict["fid"]
                }
                RemoteMessageCategory.WORKOUT_PLAN.value -> {
                    notification.type = NotificationType.WorkoutPlan.value
                    notification.redirectid = dict["fid"]
                }
                RemoteMessageCategory.SUPPLEMENT_PLAN.value -> {
                    notification.type = NotificationType.SupplementPlan.value
                    notification.redirectid = dict["fid"]
                }
                RemoteMessageCategory.WORKOUT_LOG.value -> {
                    notification.type = NotificationType.WorkoutLog.value
                    notification.sender_uuid = dict["userid"]
                    notification.redirectid = dict["workoutlog"]
                }
                RemoteMessageCategory.DAILY_HABIT.value -> {
                    notification.type = NotificationType.DailyHabitsCompleted.value
                    notification.sender_uuid = dict["userid"]

                }
                RemoteMessageCategory.CARDIO_LOG.value -> {
                    notification.type = NotificationType.CardioLogged.value
                    notification.sender_uuid = dict["userid"]

                }
            }
            // Only type and that category's ids are set; message, status, username and the other
            // fields stay null.
            return notification
        }
    }

    /**
     * Status "0" marks unread; any other value, including null, counts as read.
     */
    fun isNotificationUnRead() : Boolean {
        return status == "0"

    }

    /**
     * With no view-as-client id set, or for either chat type, this goes straight to
     * openNotification; otherwise it only shows an access-denied alert, and the target opens only
     * if the user picks switch.
     */
    fun performAction(activity: AppCompatActivity, overrideCallBack: ((String,Bundle) -> Unit)? = null) {

        println("TYPE_OF_GET_NOTIFICATION $type")

        // While viewing as client, only chat notifications are opened directly
        if (!DataManager.shared.viewAsClientUUID.isNullOrEmpty() && type !in listOf(NotificationType.Chat.value, NotificationType.ChatNew.value)) {

            // The workout-in-progress flag selects a different message and tells
            // switchBackToCoachAccount to also stop the running workout timer.
            if (DataManager.shared.isWorkoutInProgress) {
                // No dialog is shown on a finishing or destroyed activity, so in that state the
                // tap has no effect.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    with(Extensions) {
                        activity.showAlert(activity.getString(R.string.access_denied), activity.getString(R.string.view_as_client_error_with_workout_progress), activity.getString(R.string.action_switch), { dialog, which ->
                            switchBackToCoachAccount(activity, true)
                        }, null, null, activity.getString(R.string.action_close), { dialog, which ->
                            dialog.dismiss()
                            // Close dismisses the dialog, then leaves it to finishIfViewAsClient
                            // whether the activity finishes.
                            activity.finishIfViewAsClient()
                        })
                    }
                }


            } else {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    with(Extensions) {
                        activity.showAlert(activity.getString(R.string.access_denied), activity.getString(R.string.view_as_client_error), activity.getString(R.string.action_switch), { dialog, which ->
                            switchBackToCoachAccount(activity, false)
                        }, null, null, activity.getString(R.string.action_close), { dialog, which ->
                            dialog.dismiss()
                            activity.finishIfViewAsClient()
                        })
                    }
                }

            }

        } else {
            openNotification(activity, overrideCallBack)
        }

    }

    /**
     * Leaves client view and returns to the coach's own session before opening the target. The
     * client's cached workout screens are cleared and view-as-client is stopped first, so both are
     * reset before CoachActivity is launched.
     */
    private fun switchBackToCoachAccount(activity: AppCompatActivity, isWorkoutInProgress: Boolean, overrideCallBack: ((String,Bundle) -> Unit)? = null) {
        // Clears cache of view as client workout logs
        LogWorkoutViewModel.clearScreenCache()

        // Stops and clears view as client
        DataManager.shared.stopViewAsClient()

        if (isWorkoutInProgress) {
            // Clears cache of view as client "logworkout fragment new"
            LogWorkoutViewModelNew.clearScreenCache()
            val serviceUtils = StopwatchServiceUtils(activity)
            serviceUtils.stopTimerService()
            // This cancels the scheduled local notification. It uses the same id as the one that
            // was scheduled.
            LocalNotificationsHelper().removeScheduledNotification(activity, LogWorkoutProviderNew.NOTIFICATION_ID)
            // Timer values are cleared on the main thread half a second later, not right away,
            // after the service stop has been requested.
            Handler(Looper.getMainLooper()).postDelayed({
                // clear log workout timer values
                DataManager.shared.clearLogWorkoutTimerValue()
            }, 500)
        }

        // CLEAR_TOP starts CoachActivity, and finishAffinity then finishes this activity and those
        // below it in the task that share its affinity.
        if (!activity.isFinishing && !activity.isDestroyed) {
            val intent = Intent(activity, CoachActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(intent)
            activity.finishAffinity()
        }
        // This runs even when the launch above was skipped, and it navigates through the old
        // activity's controllers after that activity was asked to finish.
        openNotification(activity, overrideCallBack)
    }

    /**
     * Dispatches on type through a chain of equality checks; a type that matches none of them does
     * nothing.
     */
    private fun openNotification(activity: AppCompatActivity, overrideCallBack: ((String,Bundle) -> Unit)?) {



        if (type == NotificationType.QnA.value) {

            openCheckIn(activity, true)

        } else if (type == NotificationType.CheckIn.value) {

            openCheckIn(activity, false)

        } else if (type == NotificationType.ChatNew.value) {

            openNewChat(activity)

        } else if (type == NotificationType.DietPlan.value) {

            // Diet and supplement plans open from a stub that holds only the uuid and an empty
            // name, serialized to JSON for the plan container screen.
            val plan = KIODietPlan()
            plan.uuid = redirectid
            plan.name = ""
            val gson = Gson()
            val dietPlanString = gson.toJson(plan)
            openPlan(dietPlanString, Section.DietPlans, activity)

        } else if (type == NotificationType.WorkoutPlan.value) {
            // Workout plans pass the raw uuid to openPlanNew instead of a serialized plan.
            openPlanNew( redirectid,activity)

        } else if (type == NotificationType.SupplementPlan.value) {

            val plan = KIOSupplementPlan()
            plan.uuid = redirectid
            plan.name = ""
            val gson = Gson()
            val supPlanString = gson.toJson(plan)
            openPlan(supPlanString, Section.SupplementPlans, activity)

        } else if (type == NotificationType.Broadcast.value) {
            with(Extensions) {
                // Broadcasts only show the message text in an alert, using an empty string when
                // message is null.
                activity.showAlert(null, message ?: "", null, null, null, null, null, null)
            }

        } else if (type == NotificationType.WorkoutLog.value) {
            // The log screen gets a KIOWorkoutLogHistory built from the log id and sender; String
            // is Serializable, so putSerializable stores the JSON text itself under "workoutLog".
            val workoutLog = KIOWorkoutLogHistory(redirectid, sender_uuid)
            val bundle = Bundle()
            val gson = Gson()
            val workoutLogString = gson.toJson(workoutLog)
            bundle.putSerializable("workoutLog", workoutLogString)

            with(Extensions) {
                activity.topNavController().navigateTo(R.id.logedWorkoutFragment, bundle)
            }

        } else if (type == NotificationType.DailyHabitsCompleted.value) {

            val gson = Gson()
            // Daily habits and cardio both open screens keyed on a user stub whose uuid and
            // user_uuid are both the sender's id, passed as JSON under "user".
            val user = KIOUser()
            user.uuid = sender_uuid
            user.user_uuid = sender_uuid
            val userJson = gson.toJson(user)

            with(Extensions) {
                activity.topNavController().navigateTo(
                    R.id.viewDailyCheckInsFragment,
                    bundleOf("user" to userJson))
            }

        } else if (type == NotificationType.CardioLogged.value) {

            val gson = Gson()
            val user = KIOUser()
            user.uuid = sender_uuid
            user.user_uuid = sender_uuid
            val userJson = gson.toJson(user)

            with(Extensions) {
                activity.topNavController().navigateTo(
                    R.id.calendarMainFragment,
                    bundleOf("user" to userJson))
            }

        }
    }

    /**
     * Opens a check-in, or with qna true its Q&A view, passing the check-in id and owner as JSON
     * plus the isQnA flag.
     */
    fun openCheckIn(activity: AppCompatActivity, qna: Boolean) {

        // The owner id falls back from sender to receiver, and a signed-in client always uses
        // their own uuid. For example, with sender null and receiver "r1", a coach opens with "r1"
        // and a client opens with their own id.
        var checkInSenderId = sender_uuid ?: receiver_uuid

        if (DataManager.shared.currentUser?.isClient() == true) {
            checkInSenderId = DataManager.shared.currentUser?.uuid
        }

        val checkIn = KIOCheckIn(uuid = redirectid, user_uuid = checkInSenderId)

        with(Extensions) {
            activity.topNavController().navigateTo(
                R.id.viewCheckInContainerFragment,
                bundleOf(
                    "checkIn" to Gson().toJson(checkIn),
                    "isQnA" to qna
                )
            )
        }
    }


    fun openNewChat(activity: AppCompatActivity) {
        // The local copy shadows the property, so the change stays local. A signed-in coach opens
        // the channel list with their own uuid, or "" if that is null, while other users keep the
        // payload's userid.
        var userUUID = userUUID
            if (DataManager.shared.currentUser?.isCoach() == true)
            {
                userUUID = DataManager.shared.currentUser?.uuid ?: ""
            }
         ChannelListActivity.start(activity, userUUID, chatNavType = ChatNavType.NOTIFICATION.value, channelId = channelCid)

    }

    /**
     * Shared by the diet and supplement paths; the Section stored with putSerializable names the
     * kind of plan the JSON string holds, so Section has to be Serializable.
     */
    private fun openPlan(planString: String,type: Section,activity: AppCompatActivity) {
        val bundle = Bundle()
        bundle.putSerializable("plansSection", type)
        bundle.putString("plan", planString)
        with(Extensions) {
            activity.topNavController().navigateTo(R.id.viewPlanContainerFragment, bundle)
        }
    }

    /**
     * Unlike openPlan, this looks up the controller of the nav_host_fragment view directly, and a
     * null uuid is stored under "planuuid" as a null string.
     */
    private fun openPlanNew( planUUID : String?, activity: AppCompatActivity) {
        val bundle = Bundle()
        bundle.putString("planuuid", planUUID)
        with(Extensions) {
            activity.findNavController(R.id.nav_host_fragment).navigateTo(R.id.viewWorkoutPlanFragment, bundle)
        }
    }

}
