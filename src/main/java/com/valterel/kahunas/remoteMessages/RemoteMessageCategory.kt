package com.valterel.kahunas.remoteMessages

/** The category of a push's land_at JSON; lower case, as initWithPush lowercases what it reads. */
enum class RemoteMessageCategory(val value: String) {
    /**
     * Some values differ from NotificationType's (daily_habit, cardio_log), so the two enums are
     * not interchangeable.
     */
    CHAT("chat"),
    CHECK_IN("check_in"),
    DIET_PLAN("diet_plan"),
    WORKOUT_PLAN("workout_plan"),
    SUPPLEMENT_PLAN("supplement_plan"),
    WORKOUT_LOG("workout_log"),
    DAILY_HABIT("daily_habit"),
    CARDIO_LOG("cardio_log")
}
