package com.valterel.kahunas.dtos.dailyhabit

/** The "data" of the daily-habit logs answer, kept on the user: the habits the client logged. */
data class DailyHabitsHistory(
    val logs: List<DailyHabitLog>? = null,
) {
    /**
     * Every field is nullable, so a missing field reads as null instead of failing.
     */
    data class DailyHabitLog(val habit: String? = null, val date: String? = null, val completed: Boolean? = null)
}
