package com.valterel.kahunas.dtos.dailyhabit

/** The "data" of the daily-habit logs answer, kept on the user; nothing reads its fields yet. */
class DailyHabitsHistory
