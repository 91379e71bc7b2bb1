/*
 * Hosts the shopping list screen by decoding a diet plan passed as a JSON string argument, handing
 * it to a fragment-scoped view model, and then building a ShoppingListProvider around the fragment
 * and that view model. Back presses are caught for the fragment's lifecycle and either passed to
 * the provider or used to pop the top navigation stack.
 */
package com.valterel.kahunas.diet.shoppingList

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.FragmentShoppingListBinding
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.google.gson.Gson

class ShoppingListFragment : BaseFragment<FragmentShoppingListBinding>(FragmentShoppingListBinding::inflate) {
    private lateinit var viewModel: ShoppingListViewModel
    private var provider: ShoppingListProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registering with the fragment as lifecycle owner removes the callback when the fragment
        // is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // After "next" the provider steps back itself; otherwise leave the screen
                    if (ShoppingListProvider.isNextClicked) {
                        provider?.backPressed()
                    } else {
                        context?.getActivity()?.topNavController()?.popBackStack()
                    }
                }
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(this).get(ShoppingListViewModel::class.java)
        val dietPlanString = requireArguments().getString("dietplan")
        val dietPlan = Gson().fromJson(dietPlanString, KIODietPlan::class.java)

        // The plan is set before the provider is constructed, so it is already in the view model
        // when the provider receives it.
        viewModel.setCurrentDietPlan(dietPlan)

        provider = ShoppingListProvider(this, viewModel)

    }
}
