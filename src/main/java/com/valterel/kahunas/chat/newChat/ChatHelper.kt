/*
 * Gathers stateless helpers around the Stream chat SDK: reading the client's connection and
 * current user, installing app-wide style transformers and media header providers, building the
 * channel-list argument bundle, navigating to check-in details, persisting the user's last active
 * month and the token through DataManager, and creating tinted toolbar icons. Most of the state it
 * touches is global, namely the static properties of TransformStyle and ChatUI, so calling
 * initChatStyling again replaces whatever transformers were set before. Within initChatStyling the
 * order matters, because the GIF transformer wraps the tint transformer assigned just before it.
 */
package com.valterel.kahunas.chat.newChat

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.navigation.findNavController

import com.valterel.kahunas.R
import com.valterel.kahunas.chat.newChat.data.CheckInReplyParams
import com.valterel.kahunas.chat.newChat.feature.channellist.CustomChannelListFragment
import com.valterel.kahunas.chat.newChat.feature.channellist.dpToPx
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import android.util.Log

import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.ui.ChatUI
import io.getstream.chat.android.ui.common.helper.ImageHeadersProvider
import io.getstream.chat.android.ui.common.helper.VideoHeadersProvider
import io.getstream.chat.android.ui.helper.StyleTransformer
import io.getstream.chat.android.ui.helper.TransformStyle

import java.util.Date

object ChatHelper {

    const val TAG = "Chat Helper"

    fun isChatSocketConnected(): Boolean {
        return ChatClient.instance().isSocketConnected()
    }

    fun initChatStyling(context: Context) {
        // When the theme has no accent colour, nothing is applied, not even the media headers, and
        // the SDK defaults remain.
        KIOThemeManager.shared.accentColor()?.toInt()?.let { accentColor ->
            applyMediaHeaders()

            TransformStyle.messageComposerStyleTransformer = StyleTransformer { style ->
                style.copy(
                    attachmentsButtonIconTintList = ColorStateList.valueOf(accentColor),
                    commandsButtonIconTintList = ColorStateList.valueOf(accentColor),
                    sendMessageButtonIconTintList = ColorStateList.valueOf(accentColor),
                    audioRecordingButtonIconTintList = ColorStateList.valueOf(accentColor),
                )
            }

            // This transformer runs the tinting one set just above, then sets the GIF icon.
            getIcon(context, R.drawable.gif_icon, accentColor)?.let { gifIcon ->
                val tinting = TransformStyle.messageComposerStyleTransformer
                // The previous transformer is captured in tinting before this reassignment;
                // referring to the property inside the lambda would instead read this new
                // transformer and recurse, and the tint would be lost.
                TransformStyle.messageComposerStyleTransformer = StyleTransformer { style ->
                    tinting.transform(style).copy(
                        commandsButtonIconDrawable = gifIcon,
                    )
                }
            }

            // This assigns the list item transformer outright, replacing any earlier one, and
            // swaps only the read indicator for an accent-tinted double tick; if the drawable
            // cannot be loaded, list items keep their default style.
            getIcon(
                context,
                io.getstream.chat.android.ui.R.drawable.stream_ui_ic_check_double,
                accentColor,
            )?.let { doubleTickIcon ->
                TransformStyle.messageListItemStyleTransformer = StyleTransformer { style ->
                    style.copy(iconIndicatorRead = doubleTickIcon)
                }
            }
        }
    }

    fun getCurrentUserId(): String? {
        // Returns null when no user is connected to the client.
        return ChatClient.instance().getCurrentUser()?.id
    }

    /**
     * The bundle carries the app theme plus header and search flags, both set to true, under the
     * keys the channel list reads.
     */
    fun getChannelListFragmentArgs(): Bundle {
        val fragmentArgs: Bundle = Bundle()

        fragmentArgs.putInt(
            ChatConstants.THEME_RES_ID,
            R.style.Theme_Kahunas,
        )
        fragmentArgs.putBoolean(
            ChatConstants.SHOW_HEADER,
            true,
        )
        fragmentArgs.putBoolean(
            ChatConstants.SHOW_SEARCH,
            true,
        )

        return fragmentArgs
    }

    private fun getIcon(
        context: Context,
        @DrawableRes drawableRes: Int,
        color: Int,
    ): Drawable? {
        val drawable: Drawable? = ContextCompat.getDrawable(
            context,
            drawableRes,
        )

        // mutate() gives this drawable its own state, so tinting it does not also recolour other
        // drawables loaded from the same resource.
        drawable?.mutate()?.setTint(color)

        return drawable
    }

    private fun applyMediaHeaders() {
        // Both providers return an empty map for every URL, so image and video requests carry no
        // extra headers.
        ChatUI.imageHeadersProvider = object : ImageHeadersProvider {
            override fun getImageRequestHeaders(url: String): Map<String, String> = emptyMap()
        }

        ChatUI.videoHeadersProvider = object : VideoHeadersProvider {
            override fun getVideoRequestHeaders(url: String): Map<String, String> = emptyMap()
        }
    }

    /**
     * Does nothing when the context does not resolve to an activity; the params travel as a
     * Parcelable under the check-in params key.
     */
    fun navigateToCheckInDetails(context: Context, params: CheckInReplyParams, actionId: Int) {
        val args = Bundle()
        args.putParcelable(
            ChatConstants.MESSAGE_LIST_VIEW_CHECK_IN_PARAMS,
            params,
        )
        Extensions.getActivity(context)?.let { activity ->
            activity.findNavController(R.id.nav_host_fragment)?.let { navController ->
                with(Extensions) {
                    // navigateTo is an extension declared in Extensions and is brought into scope
                    // by with().
                    navController.navigateTo(
                        actionId,
                        args,
                    )
                }
            }
        }
    }

    fun saveUserLastActiveMonth(lastActiveDate: Date?) {
        // Date.month is zero-based, so a March date gives 2 + 1 = 3 and the stored value ranges
        // from 1 to 12; a null date leaves the saved month unchanged.
        lastActiveDate?.month?.plus(1)?.let { currentMonth ->
            DataManager.shared.saveInt(
                ChatConstants.USER_LAST_ACTIVE_MONTH,
                currentMonth,
            )
        }
    }

    fun saveJwtToken(token: String?) {
        // A null token saves nothing and leaves any earlier token in place.
        token?.let {
            DataManager.shared.saveString(it, ChatConstants.USER_JWT_TOKEN)
        }
    }

    fun removeJwtToken() {
        // Removal happens only when the key is present.
        if (DataManager.shared.prefsContainsString(ChatConstants.USER_JWT_TOKEN)) {
            DataManager.shared.removeSavedString(ChatConstants.USER_JWT_TOKEN)
        }
    }

    /**
     * The generated id lets the caller refer to this view in ConstraintLayout constraints; the
     * params are a fixed 24dp square converted to pixels for this context.
     */
    fun initBackButton(context: Context): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            isClickable = true
            isFocusable = true
            setImageResource(R.drawable.ic_icon_left) // Set your back button drawable
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
            contentDescription = "Back button"
            // On a missing resource the error is logged and the icon stays untinted
            val color = try {
                KIOThemeManager.shared.accentColor()
            } catch (e: Resources.NotFoundException) {
                Log.d(CustomChannelListFragment::class.java.name, e.stackTraceToString())
                null
            }

            color?.let {
                ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color.toInt()))
            }

            layoutParams = ConstraintLayout.LayoutParams(
                24.dpToPx(context),
                24.dpToPx(context),
            )
        }
    }

    /**
     * Built exactly like the back button except for the drawable and the description, so a change
     * to one usually needs the same change in the other.
     */
    fun initActionButton(context: Context): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            isClickable = true
            isFocusable = true
            setImageResource(R.drawable.plusicon)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
            contentDescription = "Action button"
            // Same fallback as the back button: a missing resource is logged and the icon keeps
            // its untinted drawable.
            val color = try {
                KIOThemeManager.shared.accentColor()
            } catch (e: Resources.NotFoundException) {
                Log.d(CustomChannelListFragment::class.java.name, e.stackTraceToString())
                null
            }

            color?.let {
                ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color.toInt()))
            }

            layoutParams = ConstraintLayout.LayoutParams(
                24.dpToPx(context),
                24.dpToPx(context),
            )
        }
    }
}
