/*
 * Reads today's step records from Health Connect, from local midnight to now, adds up their counts
 * and shows the total in a plain alert.
 */
package com.valterel.kahunas.dashaboard.ui.extension

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.wearables.HealthConnectProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Shows the steps Health Connect counted since midnight. */
suspend fun showStepsDialog(activity: AppCompatActivity) {
    val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
    // first() takes only the first value the flow emits.
    val records = HealthConnectProvider.readStepsByTimeRange(HealthConnectClient.getOrCreate(activity), midnight, Instant.now()).first()
    // The record counts are summed as Long and narrowed to Int for the string format.
    val steps = records.sumOf { it.count }.toInt()
    // The read may finish off the main thread, so the dialog is built on Dispatchers.Main.
    withContext(Dispatchers.Main) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.steps_today)
            .setMessage(activity.getString(R.string.dashboard_steps_dialog_message, steps))
            .setPositiveButton(R.string.action_ok, null)
            .show()
    }
}
