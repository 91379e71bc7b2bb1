package com.valterel.kahunas.workout.workoutLogHistory.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import androidx.fragment.app.Fragment
import com.valterel.kahunas.supportingFiles.model.KIOUser

/** The logbook's workouts tab: a month calendar for the user whose logbook is shown. */
class CalendarFragment : Fragment() {

    /**
     * Readable from outside, but written only through setUser, which takes a non-null user.
     */
    var user: KIOUser? = null
        private set

    fun setUser(user: KIOUser) {
        this.user = user
    }

    /**
     * The calendar is built in code with no layout, and user is not read here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        CalendarView(inflater.context)
}
