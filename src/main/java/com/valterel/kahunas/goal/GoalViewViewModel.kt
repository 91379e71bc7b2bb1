package com.valterel.kahunas.goal

import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInViewModel

/**
 * The goal screen's state: a check-in form of its own, which FillCheckInViewModel.saveData does
 * not store as the weekly draft. Only what the check-in code names so far.
 */
open class GoalViewViewModel : FillCheckInViewModel()
