/*
 * Displays a titled block of HTML-formatted text for a section, along with extra navigation
 * buttons for cardio and an edit menu for coaches. onViewCreated copies text, title, section type
 * and user from the fragment arguments into the ViewModel, but only where the ViewModel has no
 * value yet. It then calls setData, setTheme and setOptionButton in that order. setData renders
 * the HTML with inline images through GlideImageGetter and makes its links tappable. The Edit menu
 * item leaves this screen and opens the edit screen with the same values.
 */
package com.valterel.kahunas.textView

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Menu
import android.view.View
import android.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.R
import com.valterel.kahunas.base.BaseFragment
import com.valterel.kahunas.databinding.TextViewFragmentBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.GlideImageGetter
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

class TextViewFragment : BaseFragment<TextViewFragmentBinding>(
    TextViewFragmentBinding::inflate
) {

    /**
     * The ViewModel outlives view recreation, so its fields take priority over the arguments.
     */
    private var viewModel: TextViewViewModel? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(TextViewViewModel::class.java)
        // Filled only when empty, so a recreated view keeps the ViewModel's text instead of
        // reading the arguments again.
        if (viewModel?.text.isNullOrEmpty()) {
            viewModel?.text = arguments?.getString("text") ?: ""
        }

        if (viewModel?.title.isNullOrEmpty()) {
            viewModel?.title = arguments?.getString("title") ?: ""
        }

        // A null type means the arguments have not been read yet, so currentUser is parsed only on
        // that first pass; a missing "user" string makes Gson return null.
        if (viewModel?.type == null) {
            viewModel?.type = arguments?.get("type") as? Section
            viewModel?.currentUser = Gson().fromJson(arguments?.getString("user"), KIOUser::class.java)
        }

        setData()
        setTheme()
        setOptionButton()

        binding?.headerView?.backButton?.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    fun setData(){
        binding?.headerView?.titleTextView?.text = viewModel?.title ?: ""

        var htmlText = viewModel?.text ?: ""
        // Html.fromHtml treats raw newlines as plain whitespace, so they become <br> tags to keep
        // the line breaks.
        htmlText = htmlText.replace("\n","<br>")

        val spanned = Html.fromHtml(
            htmlText,
            binding?.contentTextView?.let { GlideImageGetter(it, true) },
            null
        )
        val spannableStringBuilder = SpannableStringBuilder(spanned)
        // Each URLSpan from the parsed anchors goes to DataManager.shared.makeLinkClickable with
        // the builder, before the builder is set as the view's text.
        val links = spannableStringBuilder.getSpans(0, spanned.length, URLSpan::class.java)
        for (span in links) {
            DataManager.shared.makeLinkClickable(spannableStringBuilder, span, context)
        }
        binding?.contentTextView?.text = spannableStringBuilder

        // Without LinkMovementMethod, the clickable spans would not receive taps.
        binding?.contentTextView?.movementMethod = LinkMovementMethod.getInstance()

        // Hidden by default; it becomes visible only for the cardio section when the logged-in
        // user is a client.
        binding?.logCardioButton?.visibility = View.GONE
        if (viewModel?.type == Section.Cardio) {
            binding?.workoutLogbookButton?.setOnClickListener {
                // The logbook opens for the user passed to this screen, or for the current user
                // when none was passed.
                context?.getActivity()?.topNavController()?.navigateTo(
                    R.id.calendarMainFragment,
                    bundleOf("user" to Gson().toJson(viewModel?.currentUser ?: DataManager.shared.getCurrentUser()))
                )
            }
            binding?.workoutLogbookButton?.visibility = View.VISIBLE

            binding?.logCardioButton?.setOnClickListener {
                context?.getActivity()?.topNavController()?.navigateTo(R.id.logCardioFragment)
            }

            val currentUser = DataManager.shared.getCurrentUser()
            if (currentUser != null){
                if (currentUser.isClient()){
                    binding?.logCardioButton?.visibility = View.VISIBLE
                }
            }
        }else{
            binding?.logCardioButton?.visibility = View.GONE
        }
    }

    fun setOptionButton(){
        val currentUser = DataManager.shared.getCurrentUser()
        // Only coaches get the menu, and titles containing "Shopping" (case-sensitive match) never
        // show it.
        if (currentUser == null || currentUser.isCoach().not()) {
            binding?.menuButton?.visibility = View.GONE
            return
        }
        if (viewModel?.title?.contains("Shopping") == true) {
            binding?.menuButton?.visibility = View.GONE
            return
        }


        binding?.menuButton?.visibility = View.VISIBLE
        binding?.menuButton?.setOnClickListener { v ->
            val menu = PopupMenu(context, v)
            // The menu has a single item with id 1, so the listener ignores which item was chosen
            // and always calls editPressed.
            menu.menu.add(Menu.NONE, 1, 1, "Edit")
            menu.setOnMenuItemClickListener {
                editPressed()
                true
            }
            menu.show()
        }
    }


    fun setTheme() {
        // With no accent color, every view keeps its default tint.
        val accentColor = KIOThemeManager.shared.accentColor() ?: return

        binding?.headerView?.backButton?.imageTintList = ColorStateList.valueOf(accentColor)
        binding?.menuButton?.imageTintList = ColorStateList.valueOf(accentColor)
        binding?.workoutLogbookButton?.imageTintList = ColorStateList.valueOf(accentColor)

        binding?.contentTextView?.setLinkTextColor(accentColor)
        binding?.logCardioButton?.setBackgroundColor(accentColor)
    }



    private fun editPressed() {
        // The nav controller is fetched before going back, then used to open the edit screen after
        // this screen is popped.
        val navController = context?.getActivity()?.topNavController()
        activity?.onBackPressed()

        // Uses the same keys onViewCreated reads, so the edit screen gets the same text, title,
        // type and serialized user.
        navController?.navigateTo(
            R.id.editTextFragment,
            bundleOf(
                "text" to viewModel?.text,
                "title" to viewModel?.title,
                "type" to viewModel?.type,
                "user" to Gson().toJson(viewModel?.currentUser)
            )
        )
    }
}
