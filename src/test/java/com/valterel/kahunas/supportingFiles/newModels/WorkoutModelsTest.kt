/*
 * Tests the workout models parsed by Gson from one sample day with warmup, workout and cooldown
 * groups. The ExerciseList tests clear the logged lists and rebuild them with
 * prepareLoggedExerciseListSimple and prepareLoggedExerciseList. They then read logDict, the lists
 * to be sent. Other tests cover editing conversion, default sets, the plan's weight unit, the
 * titles-only plan and reading a log back as a day.
 */
package com.valterel.kahunas.supportingFiles.newModels

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WorkoutModelsTest {
    private val gson = Gson()

    /**
     * Fixture: in warmup, Jog is logged and Skip is not. In workout, Squat has one of its two sets
     * logged, Lunge has one unlogged set and Curl has no sets. In cooldown, Stretch is unlogged.
     * That makes six exercises.
     */
    private fun day() = gson.fromJson(
        """{"uuid":"d1","title":"Legs","exercise_list":{
          "warmup":[{"list":[{"title":"Jog","is_logged":true},{"title":"Skip"}]}],
          "workout":[{"list":[{"title":"Squat","sets":[{"reps":"5","is_logged":true},{"reps":"5"}]}]},
                     {"list":[{"title":"Lunge","sets":[{"reps":"8"}]},{"title":"Curl"}]}],
          "cooldown":[{"list":[{"title":"Stretch"}]}]}}""",
        WorkoutDay::class.java
    )

    @Test
    fun loggedListsHoldOnlyWhatWasDoneAndRebuildWithoutDuplicates() {
        val list = day().exercise_list!!
        // Running the clear-and-prepare cycle twice checks that a rebuild replaces the logged
        // lists instead of appending to them.
        repeat(2) {
            list.clearAllLoggedLists()
            list.prepareLoggedExerciseListSimple()
            list.prepareLoggedExerciseList()
        }
        // logDict is round-tripped through JSON, so the checks see what serialization would send.
        val sent = gson.fromJson(gson.toJson(list.logDict), ExerciseList::class.java)
        assertEquals(listOf("Jog"), sent.warmup!!.flatMap { it.list!! }.map { it.title })
        assertEquals(listOf("Squat"), sent.workout!!.flatMap { it.list!! }.map { it.title })
        // Only Squat's logged set survives; its unlogged set is dropped, and the cooldown, with
        // nothing logged, comes out empty.
        assertEquals(1, sent.workout!![0].list!![0].sets!!.size)
        assertEquals(0, sent.cooldown!!.size)

        list.clearAllLoggedLists()
        list.prepareLoggedExerciseListSimple(saveData = true)
        list.prepareLoggedExerciseList(saveData = true)
        // With saveData true nothing is filtered: Squat's two sets plus Lunge's one give 3, and
        // the cooldown group is kept.
        assertEquals(3, list.logDict!!.workout!!.flatMap { it.list!! }.sumOf { it.sets!!.size })
        assertEquals(1, list.logDict!!.cooldown!!.size)
    }

    @Test
    fun aLoggedWorkoutOpenedForEditingCountsAsLoggedAndNewExercisesGetADefaultSet() {
        val list = day().exercise_list!!
        // After both conversions, warmup counts as fully logged, so Skip joins Jog and both
        // appear.
        list.allExercises().forEach { it.convertFromEditToLogWorkout() }
        list.convertFromEditToLogCoolDownWarmUp()
        // Curl, which had no sets, gets one default set whose is_logged stays null. It is still
        // left out of the logged workout, which holds only Squat and Lunge.
        list.addDetaultSets()
        list.clearAllLoggedLists()
        list.prepareLoggedExerciseListSimple()
        list.prepareLoggedExerciseList()
        assertEquals(2, list.logDict!!.warmup!![0].list!!.size)
        assertEquals(listOf("Squat", "Lunge"), list.logDict!!.workout!!.flatMap { it.list!! }.map { it.title })
        assertEquals(1, list.workout!![1].list!![1].sets!!.size)
        assertNull(list.workout!![1].list!![1].sets!![0].is_logged)
    }

    @Test
    fun planDefaultsTheWeightUnitAndHandsOnDaysWithTitlesOnly() {
        val plan = KIOWorkoutPlanNew(WorkoutPlan(uuid = "p", workout_days = arrayListOf(day())), 2)
        // Squat, the third exercise in allExercises order, is set to 1 beforehand.
        // setDefaultWeightUnit leaves it alone and gives the plan's unit 2 to the other five.
        plan.workout_plan!!.workout_days!![0].exercise_list!!.workout!![0].list!![0].weight_unit = 1
        plan.setDefaultWeightUnit()
        assertEquals(listOf(2, 2, 1, 2, 2, 2), plan.workout_plan!!.workout_days!![0].exercise_list!!.allExercises().map { it.weight_unit })

        // noDaysPlan serializes the days with their titles but without their exercise lists.
        val noDays = gson.fromJson(gson.toJson(plan.workout_plan!!.noDaysPlan), WorkoutPlan::class.java)
        assertEquals("Legs", noDays.getWorkoutDayTitle(0))
        assertNull(noDays.workout_days!![0].exercise_list)
    }

    @Test
    fun aLogReadsBackAsADayThatKeepsItsLogIdAndName() {
        // The log's JSON read as a WorkoutDay keeps logid, user_uuid and total_time, and
        // workout_name becomes the day's title.
        val log = KIOWorkoutLog(logid = "l1", user_uuid = "u1", workout_name = "Push", total_time = 30)
        val day = gson.fromJson(gson.toJson(log), WorkoutDay::class.java)
        assertEquals(listOf("l1", "u1", "Push", 30), listOf(day.logid, day.user_uuid, day.title, day.total_time))
    }
}
