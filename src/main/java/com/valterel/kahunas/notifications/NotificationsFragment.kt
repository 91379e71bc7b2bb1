/*
 * Hosts the notifications screen. The viewModels delegate keeps the view model across view
 * re-creation. The provider is made with each new view and dropped in onDestroyView, so it holds
 * no views of a destroyed layout.
 */
package com.valterel.kahunas.notifications

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentNotificationsBinding

/** The notifications list (destination notificationsFragment); NotificationsProvider runs it. */
class NotificationsFragment : BaseFragment<FragmentNotificationsBinding>(FragmentNotificationsBinding::inflate) {

    private val viewModel: NotificationsViewModel by viewModels()
    private var provider: NotificationsProvider? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        provider = NotificationsProvider(this, viewModel)
    }

    override fun onDestroyView() {
        provider = null
        super.onDestroyView()
    }
}
