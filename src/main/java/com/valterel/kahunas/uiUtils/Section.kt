package com.valterel.kahunas.uiUtils

/**
 * The client's dashboard sections. The ordinal is saved (ViewPlanContainer.type), so new entries
 * go at the end. Gson stores a section by name only, which is why DataManager keeps isVisible in
 * a list of its own.
 */
enum class Section(val title: String, var isVisible: Boolean = true) {
    WorkoutPlans("Workout Plans"),
    DietPlans("Diet Plans"),
    SupplementPlans("Supplement Plans"),
    CheckIns("Check-ins"),
    DailyCheckIns("Daily Check-ins"),
    QnA("Q&A"),
    InitQnA("Initial Q&A"),
    Goal("Goal"),
    Calendar("Calendar"),
    Cardio("Cardio"),
    Notes("Notes"),
    VideoLib("Video Library"),
    Vault("Vault"),
    WelcomePack("Welcome Pack")
}
