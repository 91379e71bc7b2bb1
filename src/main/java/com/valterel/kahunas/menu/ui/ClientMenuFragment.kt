/*
 * Shows the client menu as a ListView built in code, with one text row per string in
 * client_menu_options, and opens MenuActivity with the tapped row's option.
 */
package com.valterel.kahunas.menu.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.valterel.kahunas.R
import com.valterel.kahunas.base.KahunasConstants
import com.valterel.kahunas.data.menu.KahunasMenuOptions

/** The More tab: the client menu's options; a tap opens MenuActivity on the option's screen. */
class ClientMenuFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, resources.getStringArray(R.array.client_menu_options))
            // The row position indexes KahunasMenuOptions.values(), so the string array and the
            // enum must list the same options in the same order. A row past the enum's size
            // throws.
            setOnItemClickListener { _, _, position, _ ->
                startActivity(
                    Intent(context, MenuActivity::class.java)
                        .putExtra(KahunasConstants.MENU_CLICKED, KahunasMenuOptions.values()[position])
                )
            }
        }
}
