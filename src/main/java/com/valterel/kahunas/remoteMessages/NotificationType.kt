package com.valterel.kahunas.remoteMessages

/** The "type" of a notification, as the server's notification list sends it. */
enum class NotificationType(val value: String) {
    /**
     * Matched exactly against the server's strings; Chat and ChatNew are separate types.
     */
    Chat("chat"),
    ChatNew("chat_new"),
    QnA("qna"),
    CheckIn("check_in"),
    DietPlan("diet_plan"),
    WorkoutPlan("workout_plan"),
    SupplementPlan("supplement_plan"),
    Broadcast("broadcast"),
    WorkoutLog("workout_log"),
    DailyHabitsCompleted("daily_habits_completed"),
    CardioLogged("cardio_logged")
}
