package com.valterel.kahunas.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.valterel.kahunas.databinding.KahunasProgressDialogBinding

/**
 * A modal spinner with a message. The message may be set before the view exists (right after
 * show); it is kept and shown once the view is created.
 */
class KahunasProgressDialog : DialogFragment() {
    private var binding: KahunasProgressDialogBinding? = null
    /**
     * Kept in memory only, not in arguments, so a dialog recreated by the system shows no message.
     */
    private var message: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return KahunasProgressDialogBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows a message that was set before the view existed.
        showMessage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the view is gone, setMessage only stores the text.
        binding = null
    }

    fun setMessage(message: String) {
        this.message = message
        showMessage()
    }

    private fun showMessage() {
        binding?.progressMessage?.apply {
            text = message
            // A null or empty message hides the text view instead of leaving a blank line.
            visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}
