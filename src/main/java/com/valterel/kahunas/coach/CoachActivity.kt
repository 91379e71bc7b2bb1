package com.valterel.kahunas.coach

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.R

/**
 * The coach's home: where a coach lands after sign-in and returns after view-as-client. Here in
 * its plainest form, a titled screen; the coach's screens are added to it by their own issue.
 */
open class CoachActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.coach_home)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = title
        })
    }
}
