package com.valterel.kahunas.supportingFiles.model

import com.valterel.kahunas.dtos.dailyhabit.DailyHabitsHistory
import com.valterel.kahunas.supportingFiles.newModels.AssignedProgram
import com.valterel.kahunas.supportingFiles.newModels.WorkoutPlan

/**
 * The signed-in user, or a client a coach looks at, as the server sends it. company is the user's
 * role: "User" for a client (DataManager.moveToViewAsClient sets it so a coach acts as the client).
 */
class KIOUser {
    var uuid: String? = null
    /** Some answers carry the id here instead of uuid. */
    var UUID: String? = null
    var user_uuid: String? = null
    var user_token: String? = null
    var company: String? = null
    var isChildCoach: Boolean = false
    var fullName: String? = null
    var profile: String? = null
    var timezone: String? = null
    var assign_to: String? = null
    var coach_uuid: String? = null
    var check_in_form_id: String? = null
    var checkinName: String? = null
    var questionnaire_form_id: String? = null
    var questionnairesname: String? = null
    var initialqa_fill: Int? = null
    var qa_isReset: Int? = null
    var goal_countdown: String? = null
    var goal_title: String? = null
    var welcome_pack: String? = null
    var coach_notes: String? = null
    var cardio_notes: String? = null
    var nutrition_logger: Boolean? = null
    var show_micronutrients: Int? = null
    var allow_exercises: String? = null
    var diet_plan_id: String? = null
    var dietplanName: String? = null
    var supplement_plan_id: String? = null
    var supplementplanName: String? = null
    var workout_plan_id: String? = null
    var currentWorkoutPlan: KIOWorkoutPlan? = null
    var currentWorkoutPlanNew: WorkoutPlan? = null
    var workout_plans: ArrayList<KIOWorkoutPlan>? = null
    var water_tracker: WaterTracker? = null
    var daily_habit: DailyHabitsHistory? = null

    /**
     * An exact, case-sensitive match.
     */
    val isClient: Boolean get() = company == "User"
    /**
     * A user with no company is neither client nor coach. Any other company counts as a coach.
     */
    val isCoach: Boolean get() = company != null && !isClient
    /**
     * Java names. Without JvmName they would clash with the isClient()/isCoach() getters the
     * properties already compile to.
     */
    @JvmName("isClientUser") fun isClient() = isClient
    @JvmName("isCoachUser") fun isCoach() = isCoach

    /**
     * Held once per process and shared by every KIOUser. The last screen to set it wins, and it is
     * lost when the process ends.
     */
    companion object {
        /** The programs assigned to the client last shown, shared between the plan screens. */
        var workout_plans_New: List<AssignedProgram?>? = null
    }
}
