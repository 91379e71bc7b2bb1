package com.valterel.kahunas.base

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/**
 * The destination class of navigation ids whose screen is not part of this app's code: it shows
 * the destination's label.
 */
class PlaceholderFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            // findNavController throws when the fragment is not hosted by a NavHostFragment; that
            // case, or a null label, shows empty text.
            text = runCatching { findNavController().currentDestination?.label }.getOrNull() ?: ""
        }
}
