/*
 * Builds the two pickers from the layout binding when the dialog is created, bounds each to its
 * range, and on OK reads both current values and passes them to the callback before closing.
 */
package com.valterel.kahunas.supportingFiles

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.valterel.kahunas.databinding.DialogDurationPickerBinding

/**
 * Lets the user pick hours (0-23) and minutes (0-59), starting at the given values; OK hands the
 * pick to the callback, Cancel closes without it.
 */
class DurationPickerDialog(
    context: Context,
    private val hours: Int,
    private val mins: Int,
    private val callback: DurationPickerCallback
) : Dialog(context) {

    interface DurationPickerCallback {
        fun onDurationSelected(hours: Int, mins: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogDurationPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.hoursPicker.apply {
            minValue = 0
            maxValue = 23
            // A starting value outside the range is clamped, so hours of 30 opens at 23 and -1
            // opens at 0.
            value = hours.coerceIn(0, 23)
        }
        binding.minsPicker.apply {
            minValue = 0
            maxValue = 59
            value = mins.coerceIn(0, 59)
        }
        binding.cancelButton.setOnClickListener { dismiss() }
        binding.okButton.setOnClickListener {
            // Reads the pickers at the moment of the click, so the callback gets whatever the user
            // scrolled to.
            callback.onDurationSelected(binding.hoursPicker.value, binding.minsPicker.value)
            dismiss()
        }
    }
}
