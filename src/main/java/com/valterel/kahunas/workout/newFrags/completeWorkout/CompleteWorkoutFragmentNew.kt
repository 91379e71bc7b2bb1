/*
 * Shows the summary of a finished or previously logged workout and lets the user adjust
 * difficulty, duration and notes, save the session as a named workout, share a screenshot and
 * submit the result. onViewCreated parses the fragment arguments into fields, then runs setup
 * methods that fill the views and attach listeners. Those listeners write back into the same
 * fields (diffLevel, timeMillis, saveTemplateIsChecked). The finish button leads to callApi, which
 * packs the fields into form parts and sends either a new log or an update of an existing one,
 * depending on isLoggedWorkout. After a successful new log it also clears the saved active-workout
 * state and stores the plan's next day before an alert leads back out.
 */
package com.valterel.kahunas.workout.newFrags.completeWorkout

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentCompleteWorkoutBinding
import com.valterel.kahunas.databinding.ItemAchievementBinding
import com.valterel.kahunas.extensions.isViewReady
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchServiceUtils
import com.valterel.kahunas.supportingFiles.BitmapUtils
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.DividerItemDecorator
import com.valterel.kahunas.supportingFiles.DurationPickerDialog
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.localNotificaitons.LocalNotificationsHelper
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiClient.toRequestBody
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.newModels.KIOAchievementTypes
import com.valterel.kahunas.supportingFiles.newModels.KIOPlanType
import com.valterel.kahunas.supportingFiles.newModels.PreparedNextWorkoutDay
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import com.valterel.kahunas.supportingFiles.newModels.WorkoutPlanNoDays
import com.valterel.kahunas.workout.LogWorkoutNavigationHelper
import com.valterel.kahunas.workout.newFrags.achievements.AchievementInfo
import com.valterel.kahunas.workout.newFrags.logworkout.LogWorkoutProviderNew
import com.google.gson.Gson
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

class CompleteWorkoutFragmentNew :
    BaseFragment<FragmentCompleteWorkoutBinding>(FragmentCompleteWorkoutBinding::inflate) {
    /**
     * Number of plan days and index of the day just completed. They are set from the arguments
     * only when both keys are present; otherwise preparedNextDay reads saved values instead.
     */
    private var totalDaysSize: Int? = null
    private var dayPosition: Int? = null
    /**
     * Toggled by the save-template button. When true, callApi sends save_workout "1" with the name
     * typed into saveTemplateEdittext.
     */
    private var saveTemplateIsChecked = false
    /**
     * True when the arguments carry "loggedWorkout", meaning an existing log is being edited.
     * callApi then sends an update instead of a new log and skips the stopwatch and active-workout
     * cleanup.
     */
    var isLoggedWorkout = false
    /**
     * Created and filled by prepareAchievementsList, then handed to AchievementsAdapter.
     */
    private var achiementsList: ArrayList<AchievementInfo>? = null
    var currentWorkoutPlan: WorkoutPlanNoDays? = null
    var currentWorkoutDay: WorkoutDay? = null
    /**
     * Stays empty unless the "selecteddate" argument is given. It is sent as log_date_utc and is
     * the fallback log date for updates.
     */
    private var selectedDate = ""
    private var selectedTime = ""
    /**
     * Duration sent as total_time. Despite the name, after the duration picker it holds a minute
     * count: 1 h 30 min gives 90. A value of zero blocks the finish button.
     */
    private var timeMillis = 0L
    private var bitmapUtils: BitmapUtils? = null
    /**
     * Hours and minutes the duration picker opens with, seeded by setTotalTime.
     */
    private var pickerHours : Int = 0
    private var pickerMins : Int = 0
    /**
     * Difficulty sent to the server, from 0 to 4, always one less than the slider progress that
     * set it.
     */
    private var diffLevel = 0
    /**
     * Arguments are parsed before the setup calls at the end, because each setup method reads the
     * fields filled here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.completeWorkoutMainHeader?.titleTextView?.text = getString(R.string.workout_completed)
        binding?.completeWorkoutMainHeader?.secondaryTitleTextView?.text = getString(R.string.check_your_results_here)
        bitmapUtils = BitmapUtils(requireContext())

        arguments?.let {
            val loggedWorkout = it.getString("loggedWorkout")
            if (loggedWorkout != null) {
                // A logged workout marks this screen as an edit. If "currentworkoutday" is also
                // present, it replaces the day parsed here while isLoggedWorkout stays true.
                currentWorkoutDay = Extensions.gsonWithNumberPolicy.fromJson(
                    loggedWorkout,
                    WorkoutDay::class.java
                )
                isLoggedWorkout = true
            }

            val currentworkoutday = it.getString("currentworkoutday")
            if (currentworkoutday != null) {
                currentWorkoutDay = Extensions.gsonWithNumberPolicy.fromJson(
                    currentworkoutday,
                    WorkoutDay::class.java
                )
            }
            val currentworkoutplan = it.getString("currentworkoutplan")
            if (currentworkoutplan != null) {
                currentWorkoutPlan = Extensions.gsonWithNumberPolicy.fromJson(
                    currentworkoutplan,
                    WorkoutPlanNoDays::class.java
                )
            }
            // New sessions take the duration from the "timemillis" argument, which Bundle.getLong
            // reads as 0 when absent. Edits reuse the day's stored total_time, or 0 when it is
            // missing.
            if (!isLoggedWorkout) {
                timeMillis = Extensions.getRoundedMins(it.getLong("timemillis"))
            } else {
                timeMillis = (currentWorkoutDay?.total_time ?: 0).toLong()
            }
            // Both keys are required together. With only one of them present, neither field is
            // set.
            if (it.containsKey("totalDaysSize") && it.containsKey("dayPosition")) {
                totalDaysSize = it.getInt("totalDaysSize")
                println("COMPLEATE_TOTSL_DAYS $totalDaysSize")
                dayPosition = it.getInt("dayPosition")
                println("COMPLEATE_DAY_POSITION $dayPosition")
            }
            it.getString("selecteddate")?.let {date->
                selectedDate = date
            }

            it.getString("selectedtime")?.let { time ->
                selectedTime = time
            }
        }

        // The day title wins over the plan title.
        binding?.workoutTitle?.text = currentWorkoutDay?.title ?: currentWorkoutPlan?.title

        // initSlider runs before setTotalTime, so the seek listener is already attached when the
        // initial progress is set. The remaining setup calls depend on the day and plan parsed
        // above.
        setTheme()
        initSlider()
        setTotalTime()
        initTargets()
        initAchievementsRecyclerview()
        initSaveTemplate()
    }

    /**
     * Colours the finish button, timer text and share icon with the theme accent. The cancel
     * button gets the accent at the theme's alpha. Nothing changes when accentColor() returns
     * null.
     */
    private fun setTheme() {
        KIOThemeManager.shared.accentColor()?.let { accentColor ->

            val semiTransparentColor =
                ColorUtils.setAlphaComponent(accentColor, KIOThemeManager.shared.alphaValue)
            binding?.completeWorkoutFinish?.setBackgroundColor(accentColor)
            binding?.completeWorkoutCancel?.backgroundTintList =
                ColorStateList.valueOf(semiTransparentColor)
            binding?.workoutTimeTextview?.setTextColor(accentColor)
            binding?.completeWorkoutMainHeader?.shareBtn?.imageTintList =
                ColorStateList.valueOf(accentColor)
        }
    }

    private fun getDate(): Long {
        return (currentWorkoutDay?.total_time
            ?: 0) * 1000L
    }

    /**
     * Maps slider progress 1 to 5 onto diffLevel 0 to 4 and swaps the thumb for the matching
     * emoji; for example, progress 3 sets diffLevel 2 and emoji_3. Any other progress leaves both
     * unchanged, as does a missing context.
     */
    private fun initSlider() {
        binding?.workoutDifficultyEmojiSlider?.onSeekChangeListener =
            object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams?) {
                    context?.let { ctx ->
                        when (seekParams?.progress) {
                            1 -> {
                                diffLevel = 0
                                val drawable = AppCompatResources.getDrawable(
                                    ctx,
                                    R.drawable.emoji_1
                                )
                                drawable?.let {
                                    binding?.workoutDifficultyEmojiSlider?.thumbDrawable = it
                                }
                            }

                            2 -> {
                                diffLevel = 1
                                val drawable = AppCompatResources.getDrawable(
                                    ctx,
                                    R.drawable.emoji_2
                                )
                                drawable?.let {
                                    binding?.workoutDifficultyEmojiSlider?.thumbDrawable = it
                                }
                            }

                            3 -> {
                                diffLevel = 2
                                val drawable = AppCompatResources.getDrawable(
                                    ctx,
                                    R.drawable.emoji_3
                                )
                                drawable?.let {
                                    binding?.workoutDifficultyEmojiSlider?.thumbDrawable = it
                                }
                            }

                            4 -> {
                                diffLevel = 3
                                val drawable = AppCompatResources.getDrawable(
                                    ctx,
                                    R.drawable.emoji_4
                                )
                                drawable?.let {
                                    binding?.workoutDifficultyEmojiSlider?.thumbDrawable = it
                                }
                            }

                            5 -> {
                                diffLevel = 4
                                val drawable = AppCompatResources.getDrawable(
                                    ctx,
                                    R.drawable.emoji_5
                                )
                                drawable?.let {
                                    binding?.workoutDifficultyEmojiSlider?.thumbDrawable = it
                                }
                            }
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {

                }
            }
    }

    /**
     * Restores the day's stored state into the controls: difficulty_level 2 becomes slider
     * progress 3, and a missing level gives 1. Extensions.getHoursAndMins splits the duration into
     * hours, minutes and display text. The picker presets and the label change only when exactly
     * those three parts come back.
     */
    private fun setTotalTime() {
        binding?.workoutDifficultyEmojiSlider?.setProgress(
            (currentWorkoutDay?.difficulty_level?.toFloat()
                ?: 0f) + 1
        )
        println("Timev: passing value to func: ${timeMillis}")
        val hoursAndMins = Extensions.getHoursAndMins(timeMillis, timeMillis)
        println("Timev: values from func: ${hoursAndMins}")

        if (hoursAndMins.size == 3) {
            pickerHours = hoursAndMins[0].toInt()
            pickerMins = hoursAndMins[1].toInt()

            binding?.workoutTimeTextview?.text = hoursAndMins[2]
        }

        // Prefills the notes from the day, so an edit keeps the earlier notes unless the user
        // changes them.
        binding?.coachNotesEdittext?.setText(currentWorkoutDay?.notes ?: "")

    }

    private fun initTargets() {

        // Back only pops the top navigation controller and sends nothing.
        binding?.completeWorkoutMainHeader?.backButton?.setOnClickListener {
            context?.let {
                Extensions.getActivity(it)?.let { activity ->
                    Extensions.topNavController(activity)?.popBackStack()
                }
            }
        }

        binding?.completeWorkoutFinish?.setOnClickListener {
            // A zero duration shows the under-one-minute error instead of submitting.
            if (timeMillis.toInt() == 0) {
                showTimeErrorDialog()
            } else {
                callApi()
            }
        }

        // Cancel closes the whole host activity without sending anything.
        binding?.completeWorkoutCancel?.setOnClickListener {
            context?.let {
                Extensions.getActivity(it)?.finish()
            }
        }

        binding?.workoutTimePickerContainer?.setOnClickListener {
            showTimerPicker()
        }
        // Each tap flips saveTemplateIsChecked and shows or hides the name field together with the
        // accent or plain checkmark style, keeping the three in step.
        binding?.saveTemplateCompleteButton?.setOnClickListener {
            if (saveTemplateIsChecked) {
                binding?.saveTemplateEdittext?.visibility = View.GONE
                saveTemplateIsChecked = false
                updateCheckmarkButton(
                    binding?.saveTemplateBackgroundView, binding?.saveTemplateCompleteCheckmark,
                    accentColor = false
                )
            } else {
                binding?.saveTemplateEdittext?.visibility = View.VISIBLE
                saveTemplateIsChecked = true
                updateCheckmarkButton(
                    binding?.saveTemplateBackgroundView, binding?.saveTemplateCompleteCheckmark,
                    accentColor = true
                )
            }
        }
        binding?.completeWorkoutMainHeader?.shareBtn?.visibility = View.VISIBLE
        binding?.completeWorkoutMainHeader?.shareBtn?.setOnClickListener {
            shareWorkout()
        }

    }

    /**
     * Switches the circle between a filled accent style with a white checkmark (checked) and the
     * stroked background with iconTintColor (unchecked). The accent recolour is skipped when the
     * theme supplies no accent colour, leaving the no-stroke drawable's own colour.
     */
    private fun updateCheckmarkButton(
        backgroundView: View?,
        checkmark: ImageView?,
        accentColor: Boolean
    ) {
        if (accentColor) {
            backgroundView?.setBackgroundResource(R.drawable.new_circular_background_no_stroke)
            KIOThemeManager.shared.accentColor()?.let { accentColor ->

                backgroundView?.let {
                    Extensions.changeDrawableBackgroundColor(
                        it,
                        it,
                        accentColor
                    )
                }
            }
            checkmark?.imageTintList =
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.white,
                        requireContext().theme
                    )
                )
        } else {
            backgroundView?.setBackgroundResource(R.drawable.new_circular_background)
            checkmark?.imageTintList =
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.iconTintColor,
                        requireContext().theme
                    )
                )
        }
    }

    /**
     * The save-as-workout option is made visible only for Simple and PDF plans. For Detailed,
     * unknown or missing types, the container keeps its layout visibility.
     */
    private fun initSaveTemplate() {
        val planType = currentWorkoutPlan?.type?.id
        if (planType == KIOPlanType.Simple.value || planType == KIOPlanType.PDF.value) {
            binding?.saveTemplateContainer?.visibility = View.VISIBLE
        }
    }

    private fun callApi() {
        // The progress bar stays visible until one of the callbacks hides it.
        binding?.completeWorkoutProgressBar?.visibility = View.VISIBLE
        val data = HashMap<String, RequestBody>()
        // Serialises the day's log dictionary once for both the new-log and update paths. Gson
        // writes a null value as the text "null".
        val logDictJson = Gson().toJson(currentWorkoutDay?.exercise_list?.logDict)
        // With save-template checked, the typed name is sent. Otherwise the day title is sent,
        // then the plan title, then an empty string.
        if (saveTemplateIsChecked) {
            data["save_workout"] = "1".toRequestBody()
            data["workout_name"] = binding?.saveTemplateEdittext?.text.toString().toRequestBody()
        } else {
            data["save_workout"] = "0".toRequestBody()
            data["workout_name"] =
                (currentWorkoutDay?.title ?: currentWorkoutPlan?.title ?: "").toRequestBody()
        }

        val planType = currentWorkoutPlan?.type?.id
        // Only the three known plan types add a program_type part. Any other or null type sends
        // the request without it.
        when (planType) {
            KIOPlanType.Simple.value -> {
                println("plan type: Simple -> $planType")
                data["program_type"] = KIOPlanType.Simple.value.toString().toRequestBody()
            }

            KIOPlanType.PDF.value -> {
                println("plan type: PDF -> $planType")
                data["program_type"] = KIOPlanType.PDF.value.toString().toRequestBody()
            }

            KIOPlanType.Detailed.value -> {
                println("plan type: Detailed -> $planType")
                data["program_type"] = KIOPlanType.Detailed.value.toString().toRequestBody()
            }
        }

        // Sent as a decimal string of the current duration value, for example "90" after picking 1
        // h 30 min.
        data["total_time"] = timeMillis.toString().toRequestBody()
        data["log_date_utc"] = selectedDate.toRequestBody()
        data["workout_uuid"] = currentWorkoutDay?.uuid.toRequestBody()
        data["difficulty_level"] = diffLevel.toString().toRequestBody()
        data["notes"] = binding?.coachNotesEdittext?.text.toString().toRequestBody()
        data["plan_uuid"] = (currentWorkoutPlan?.uuid ?: "").toRequestBody()
        data["exercise_list"] = logDictJson.toRequestBody()
        data["token"] = DataManager.shared.currentUser?.user_token.toRequestBody()

        data["user_device"] = "android".toRequestBody()
        // One callback serves both the new-log request and the update request.
        val operationResponse: ApiHelper.ApiRequestCallback = object :
            ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {

                // Returns early unless isViewReady accepts the cancel button. In that case no
                // view, cleanup or dialog work is done.
                if (binding?.completeWorkoutCancel?.let { isViewReady(it) } != true) {
                    return
                }

                binding?.completeWorkoutProgressBar?.visibility = View.GONE
                // Clears the saved "achievementlist" for both new logs and updates.
                DataManager.shared.deleteSavedString("achievementlist")

                // Only a fresh session clears the stopwatch service, the scheduled workout
                // notification and the saved active-workout strings; edits leave them untouched.
                if (!isLoggedWorkout) {
                    val stopwatchServiceUtils =
                        StopwatchServiceUtils(requireActivity().applicationContext)
                    stopwatchServiceUtils.stopTimerService()

                    runDelayedJobOfTransition(500) { }

                    LocalNotificationsHelper().removeScheduledNotification(
                        context?.let { Extensions.getActivity(it) },
                        LogWorkoutProviderNew.NOTIFICATION_ID
                    )
                    DataManager.shared.deleteSavedString("active_currentworkoutday")
                    DataManager.shared.deleteSavedString("active_is_simple_plan")
                    DataManager.shared.deleteSavedString("active_currentworkoutplan")
                    // Records the plan uuid for the dashboard, or an empty string when there is no
                    // plan.
                    DataManager.shared.saveString(
                        currentWorkoutPlan?.uuid ?: "",
                        "active_currentworkoutplan_for_dashboard"
                    )
                    // preparedNextDay may read totalDaysSizeKey and currentDayPositionKey as a
                    // fallback. These keys are therefore deleted only after it has run.
                    preparedNextDay()
                    DataManager.shared.deleteSavedString("totalDaysSizeKey")
                    DataManager.shared.deleteSavedString("currentDayPositionKey")
                }

                // The message depends on whether this was a new log or an update. OK dismisses the
                // dialog and then calls handleBackNavigation.
                Extensions.getActivity(requireContext())?.let {
                    Extensions.showAlert(
                        activity = it,
                        title = "",
                        message =
                        if (!isLoggedWorkout) getString(R.string.workout_saved_successfully) else getString(
                            R.string.workout_update_successfully
                        ),
                        okTitle = getString(R.string.ok_title),
                        okListener = { dialog, _ ->
                            dialog.dismiss()
                            handleBackNavigation()
                        },
                        cancelTitle = null, cancelListener = null,
                        neutralTitle = null, neutralListener = null
                    )
                }
            }

            // Hides the progress bar and shows the failure message. The fields keep their values,
            // so finish can be tapped again.
            override fun onFailure(
                code: Int?,
                message: String?,
                response: ApiResponse?
            ) {
                binding?.completeWorkoutProgressBar?.visibility = View.GONE
                context?.let {
                    Extensions.getActivity(it)
                        ?.let { activity -> Extensions.showFailureMessage(activity, message) }
                }
            }
        }

        // New sessions post the form parts. Edits call updateLogWorkout with plain values, and
        // only when the day has a logid.
        if (!isLoggedWorkout) {
            ApiClient.logWorkout(data, operationResponse)
        } else {

            currentWorkoutDay?.logid?.let {
                val workoutUuid = currentWorkoutDay?.workout_uuid ?: ""
                // Keeps the day's original log date when it has one, otherwise uses the selected
                // date.
                val logDate =
                    currentWorkoutDay?.log_date_utc?.toString() ?: selectedDate
                val userUuid = currentWorkoutDay?.user_uuid ?: ""
                val appUuid = DataManager.shared.currentUser?.uuid
                    ?: ""
                // "1" only when the current user is a coach; "0" otherwise, including when there
                // is no current user.
                val isCoach =
                    if (DataManager.shared.currentUser?.isCoach == true) "1" else "0"
                val notes = binding?.coachNotesEdittext?.text.toString()
                ApiClient.updateLogWorkout(
                    it,
                    workoutUuid, logDate, userUuid, appUuid, isCoach, diffLevel,
                    timeMillis.toInt(), notes,
                    logDictJson, operationResponse
                )
            }

        }
        // Logs the serialised exercise list after the request has been started.
        Extensions.logLargeString(logDictJson, logDictJson)
    }

    /**
     * Stores the plan day that follows the one just completed. Saved ints are loaded only when
     * both fields are null, and nothing happens if either is still null afterwards. The index
     * advances by one and wraps at totalDaysSize. With 4 days, position 3 becomes 4, which is not
     * below 4, so it wraps to 0; position 1 becomes 2.
     */
    private fun preparedNextDay() {
        println("PREPARED_NEXT_DAY_IN_COMPLEATE $totalDaysSize || $dayPosition")
        if (totalDaysSize == null && dayPosition == null) {
            totalDaysSize = DataManager.shared.getSavedInt("totalDaysSizeKey")
            dayPosition = DataManager.shared.getSavedInt("currentDayPositionKey")
        }
        if (totalDaysSize != null && dayPosition != null) {
            // Advance to the next day, wrapping back to the first one after the last
            dayPosition = dayPosition?.plus(1)
            println("DAY_POSITION $dayPosition")
            if ((dayPosition ?: 0) >= (totalDaysSize ?: 0)) {
                dayPosition = 0
            }
            println("DAY_POSITION_ENDED $dayPosition")

            // Guards the get below: the new index must fall within the plan's workout_days. An
            // empty or missing list stores nothing.
            if ((currentWorkoutPlan?.workout_days?.size ?: 0) > (dayPosition ?: 0)) {

                val preparedDay =
                    PreparedNextWorkoutDay(
                        currentWorkoutPlan?.uuid,
                        currentWorkoutPlan?.workout_days?.get(dayPosition ?: 0)?.title,
                        dayPosition,
                        currentWorkoutPlan?.title ?: ""
                    )


                // The key includes the plan uuid, so each plan keeps its own next day. Kotlin
                // string concatenation turns a null uuid into "null" in the key.
                DataManager.shared.saveString(
                    Gson().toJson(preparedDay),
                    "preparedDay" + preparedDay.plan_uuid
                )

            }
        }

    }

    /**
     * Opens with pickerHours and pickerMins. A selection replaces timeMillis with the total
     * minutes, for example 2 h 5 min gives 125. The label is then refreshed from the third element
     * returned by getHoursAndMins.
     */
    private fun showTimerPicker() {
        DurationPickerDialog(
            requireContext(), pickerHours, pickerMins,
            object : DurationPickerDialog.DurationPickerCallback {
                override fun onDurationSelected(hours: Int, mins: Int) {
                    timeMillis = TimeUnit.HOURS.toMinutes(hours.toLong())
                    timeMillis += TimeUnit.MINUTES.toMinutes(mins.toLong())

                    binding?.workoutTimeTextview?.text =
                        Extensions.getHoursAndMins(timeMillis, timeMillis)[2]
                }
            }
        ).show()
    }

    /**
     * Hides the achievements section when no exercise carries new achievements.
     */
    private fun initAchievementsRecyclerview() {
        prepareAchievementsList()
        if (achiementsList.isNullOrEmpty()) {
            binding?.achievementsContainer?.visibility = View.GONE
        } else {
            binding?.achievementsRecyclerview?.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                adapter = AchievementsAdapter(achiementsList)
                addItemDecoration(
                    DividerItemDecorator(
                        context, true
                    )
                )
            }
        }
    }

    /**
     * Temporarily shows the title and screenshotView so they appear in the captured image. The
     * capture job is given a delay of 200 through runDelayedJobOfTransition, while the hide is
     * posted 300 ms later. The capture therefore comes first, and the watermarked bitmap is saved
     * to the gallery.
     */
    private fun shareWorkout() {

        binding?.workoutTitle?.visibility = View.VISIBLE
        binding?.screenshotView?.visibility = View.VISIBLE
        runDelayedJobOfTransition(200) {
            bitmapUtils?.getBitmapfromViewWithWatermark(binding?.screenshotContainer)
                ?.let { bitmap ->
                    bitmapUtils?.saveBitmapToGallery(
                        bitmap,
                        true
                    )
                }
        }
        binding?.workoutTitle?.postDelayed({
            // Skips the hide when isViewReady rejects the title view.
            if (binding?.workoutTitle?.let { isViewReady(it) } == true) {
                binding?.workoutTitle?.visibility = View.GONE
                binding?.screenshotView?.visibility = View.GONE
            }
        }, 300)


    }

    /**
     * Shows one row per AchievementInfo. A null list shows no rows.
     */
    class AchievementsAdapter(private var achievementsList: ArrayList<AchievementInfo>?) :
        RecyclerView.Adapter<AchievementsAdapter.AchievementsViewHolder>() {
        class AchievementsViewHolder(private val itemBinding: ItemAchievementBinding) :
            RecyclerView.ViewHolder(itemBinding.root) {
            fun bind(achievementInfo: AchievementInfo?) {
                // Set-volume records are rep counts, so old 10 and new 12 show "10Reps" and
                // "12Reps". All other types append weightUnit instead.
                if (achievementInfo?.achievementType == KIOAchievementTypes.MAX_SET_VOLUME.value) {
                    itemBinding.exerciseTitle.text = achievementInfo.title
                    itemBinding.exerciseOldRecord.text = "${achievementInfo.oldData}Reps"
                    itemBinding.exerciseNewRecord.text = "${achievementInfo.newData}Reps"
                } else {
                    itemBinding.exerciseTitle.text = achievementInfo?.title
                    itemBinding.exerciseOldRecord.text =
                        "${achievementInfo?.oldData}${achievementInfo?.weightUnit}"
                    itemBinding.exerciseNewRecord.text =
                        "${achievementInfo?.newData}${achievementInfo?.weightUnit}"
                }

                KIOThemeManager.shared.accentColor()?.let { accentColor ->
                    itemBinding.circleIcon.imageTintList =
                        ColorStateList.valueOf(accentColor)
                }
                // The old value is always struck through, marking it as replaced by the new
                // record.
                Extensions.showStrikeThrough(itemBinding.exerciseOldRecord, showStrike = true)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): AchievementsViewHolder {
            val binding = ItemAchievementBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return AchievementsViewHolder(binding)
        }

        override fun getItemCount(): Int {
            return achievementsList?.count() ?: 0
        }

        override fun onBindViewHolder(holder: AchievementsViewHolder, position: Int) {
            holder.bind(achievementsList?.get(position))
        }

    }

    /**
     * Reached from finish when the duration is zero.
     */
    private fun showTimeErrorDialog() {
        context?.let { ctx ->
            Extensions.getActivity(ctx)?.let {
                Extensions.showAlert(
                    activity = it,
                    title = "Error",
                    message = "Client cannot log a workout in under one minute",
                    okTitle = "Ok",
                    okListener = { dialog, _ ->
                        dialog.dismiss()
                    },
                    cancelTitle = null,
                    cancelListener = null,
                    neutralTitle = null,
                    neutralListener = null
                )
            }
        }
    }

    /**
     * Appends each exercise's new_achievements_list in warm-up, workout and cooldown order, which
     * becomes the row order. The list is created only if missing and is appended to rather than
     * replaced, so a second call would add the same entries again.
     */
    private fun prepareAchievementsList() {
        if (achiementsList == null) {
            achiementsList = arrayListOf()
        }

        // Include warm-up achievements
        currentWorkoutDay?.exercise_list?.warmup?.map { warmupWorkout ->
            warmupWorkout?.list?.map { exercise ->
                exercise?.new_achievements_list?.let {
                    achiementsList?.addAll(it)
                }
            }
        }

        // Include workout achievements
        currentWorkoutDay?.exercise_list?.workout?.map { workout ->
            workout?.list?.map { exercise ->
                exercise?.new_achievements_list?.let {
                    achiementsList?.addAll(it)
                }
            }
        }

        // Include cooldown achievements
        currentWorkoutDay?.exercise_list?.cooldown?.map { cooldownWorkout ->
            cooldownWorkout?.list?.map { exercise ->
                exercise?.new_achievements_list?.let {
                    achiementsList?.addAll(it)
                }
            }
        }
    }
    /**
     * Called from the success alert's OK button after a log is saved or updated.
     */
    private fun handleBackNavigation() {
        LogWorkoutNavigationHelper.handleBackNavigation(context)
    }
}
